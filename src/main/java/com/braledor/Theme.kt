/*
 * Holds the app's colours: Ink, the dark scrim MainActivity puts behind the system bars, and the
 * dark and light Material 3 colour schemes it picks between by the system theme.
 */
package com.braledor

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/** Near black; also the dark scheme's background, so the bars blend into the screen. */
val Ink = Color(0xFF101214)

val DarkColors = darkColorScheme(
    primary = Color(0xFFF2C14E),
    onPrimary = Ink,
    secondaryContainer = Color(0xFF2A2E33),
    background = Ink,
    surface = Ink,
)

val LightColors = lightColorScheme(
    primary = Color(0xFF8A5A00),
    onPrimary = Color.White,
    secondaryContainer = Color(0xFFECEEF1),
    background = Color.White,
    surface = Color.White,
)
