/*
 * Defines the app's dark palette as public Color values and maps them onto a Material 3 dark
 * ColorScheme. BukvTheme applies that scheme to the content it wraps.
 */
package com.priviza.ru

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Тёмная палитра приложения
val Milk = Color(0xFF1F2430)
val Paper = Color(0xFF292F3F)
val Surface2 = Color(0xFF333A4B)
val Ink = Color(0xFFF2F5FA)
val Ink2 = Color(0xFFA8B1C2)
val Ink3 = Color(0xFF737E93)
val Line = Color(0xFF3C4558)
val Ochre = Color(0xFFF18303)
val Green = Color(0xFF00AC83)
val Blue = Color(0xFF03A9F1)
val Violet = Color(0xFFB347EA)

/**
 * The scheme is private, so composables reach these roles through MaterialTheme.colorScheme inside
 * BukvTheme. Roles not listed here keep darkColorScheme's defaults.
 */
private val Scheme: ColorScheme = darkColorScheme(
    primary = Blue,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFF17384D),
    onPrimaryContainer = Color(0xFFD6F1FF),
    secondary = Ochre,
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFF4A3315),
    onSecondaryContainer = Color(0xFFFFE0BD),
    tertiary = Violet,
    onTertiary = Color(0xFFFFFFFF),
    background = Milk,
    onBackground = Ink,
    surface = Paper,
    onSurface = Ink,
    surfaceVariant = Surface2,
    onSurfaceVariant = Ink2,
    outline = Line,
    error = Color(0xFFFF5D6C),
    onError = Color(0xFF1F0A0C)
)

@Composable
fun BukvTheme(content: @Composable () -> Unit) {
    // The content lambda is passed through unchanged. Only the colours are overridden, and
    // typography and shapes stay at the Material defaults.
    MaterialTheme(colorScheme = Scheme, content = content)
}
