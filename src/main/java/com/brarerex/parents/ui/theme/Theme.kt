/*
 * Maps the palette from Color.kt into Material 3 light and dark color schemes, and applies one of
 * them together with the shared Shapes through BrareRexParentsTheme.
 */
package com.brarerex.parents.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val LightColors = lightColorScheme(
    primary = PrimaryLight,
    onPrimary = OnPrimaryLight,
    primaryContainer = PrimaryContainerLight,
    onPrimaryContainer = OnPrimaryContainerLight,
    secondary = SecondaryLight,
    onSecondary = OnSecondaryLight,
    background = BackgroundLight,
    surface = SurfaceLight,
    onBackground = OnBackgroundLight,
    onSurface = OnSurfaceLight,
    outline = OutlineLight,
    surfaceVariant = SurfaceVariantLight
)

/**
 * Unlike the light scheme, this sets no surfaceVariant. Dark mode therefore keeps
 * darkColorScheme's default for that slot, as both schemes do for every slot they leave unnamed.
 */
private val DarkColors = darkColorScheme(
    primary = PrimaryDark,
    onPrimary = OnPrimaryDark,
    primaryContainer = PrimaryContainerDark,
    onPrimaryContainer = OnPrimaryContainerDark,
    secondary = SecondaryDark,
    onSecondary = OnSecondaryDark,
    background = BackgroundDark,
    surface = SurfaceDark,
    onBackground = OnBackgroundDark,
    onSurface = OnSurfaceDark,
    outline = OutlineDark
)

/**
 * Follows the system's dark setting unless told otherwise.
 */
@Composable
fun BrareRexParentsTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // No typography is passed, so MaterialTheme's default type scale applies.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        shapes = Shapes,
        content = content
    )
}
