/*
 * Process-wide PlayerLauncher holder; reading it before assignment throws
 * UninitializedPropertyAccessException.
 */
package com.braledor.overlay

import com.braledor.PlayerLauncher

object OverlayWiring {
    lateinit var playerLauncher: PlayerLauncher
}
