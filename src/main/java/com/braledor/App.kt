/*
 * Installs BraleDorPlayerLauncher into OverlayWiring from Application.onCreate, which runs before
 * any activity or service of the process is created.
 */
package com.braledor

import android.app.Application

import com.braledor.overlay.OverlayWiring
import com.braledor.player.BraleDorPlayerLauncher

/** Wires the player into the overlay module. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // The overlay module only knows the PlayerLauncher contract; the app hands it the implementation.
        OverlayWiring.playerLauncher = BraleDorPlayerLauncher
    }
}
