/*
 * Provides the app's Material 3 color scheme, choosing a light or dark palette from the system
 * setting and drawing the given content inside it.
 */
package kz.daltaro.mobile

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun QazanTheme(content: @Composable () -> Unit) {
    // Read during composition, so the palette follows whatever the system reports then.
    val dark = isSystemInDarkTheme()
    MaterialTheme(
        colorScheme = if (dark) {
            // Only primary and secondary are overridden, and every other role keeps the Material 3
            // dark defaults.
            darkColorScheme(
                primary = Color(0xFFFFB59A),
                secondary = Color(0xFFE6BFAF),
            )
        } else {
            // Background and surface share one warm tint, and text on primary is white.
            lightColorScheme(
                primary = Color(0xFF9C3D1C),
                onPrimary = Color.White,
                secondary = Color(0xFF765548),
                background = Color(0xFFFFF8F4),
                surface = Color(0xFFFFF8F4),
                surfaceVariant = Color(0xFFF4DED5),
            )
        },
        content = content,
    )
}
