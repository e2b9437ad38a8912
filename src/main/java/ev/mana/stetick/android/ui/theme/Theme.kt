/*
 * Defines fixed light and dark Material 3 colour schemes and a composable that wraps content in
 * one of them. Private colours per mode are mapped to scheme roles, and the wrapper picks a scheme
 * from one boolean, so callers never handle the colours directly.
 */
package ev.mana.stetick.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Surface semantics:
//   background     → page background
//   surface        → surface
//   surfaceVariant → muted tints
//   outline        → borders
//   primary        → accent colour
//   error          → errors

private val BackgroundLight = Color(0xFFF4FBF4)
/**
 * Used for both onBackground and onSurface, so text reads the same on the page and on surfaces.
 */
private val ForegroundLight = Color(0xFF14210F)
private val SurfaceLight = Color(0xFFFFFFFF)
private val MutedLight = Color(0xFFE7F2E2)
private val MutedForegroundLight = Color(0xFF5C7053)
private val BorderLight = Color(0xFFCFE3C8)

private val BackgroundDark = Color(0xFF0F140D)
private val ForegroundDark = Color(0xFFE7EFE2)
private val SurfaceDark = Color(0xFF181F15)
private val MutedDark = Color(0xFF222B1E)
private val MutedForegroundDark = Color(0xFF9BAC92)
private val BorderDark = Color(0xFF323D2C)

private val PrimaryLight = Color(0xFF16A34A)
private val PrimaryDark = Color(0xFF4ADE80)
private val PrimaryForegroundLight = Color(0xFFFFFFFF)
/**
 * Same value as BackgroundDark, so text on the dark accent matches the dark page background.
 */
private val PrimaryForegroundDark = Color(0xFF0F140D)

/**
 * Shared by both schemes, so errors look the same in light and dark mode.
 */
private val ErrorColor = Color(0xFFC0392B)

/**
 * Roles not passed here keep the defaults of lightColorScheme, and darkColorScheme below works the
 * same way.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = PrimaryLight,
    onPrimary = PrimaryForegroundLight,
    background = BackgroundLight,
    onBackground = ForegroundLight,
    surface = SurfaceLight,
    onSurface = ForegroundLight,
    surfaceVariant = MutedLight,
    onSurfaceVariant = MutedForegroundLight,
    outline = BorderLight,
    error = ErrorColor,
    onError = Color.White,
)

private val DarkColors: ColorScheme = darkColorScheme(
    primary = PrimaryDark,
    onPrimary = PrimaryForegroundDark,
    background = BackgroundDark,
    onBackground = ForegroundDark,
    surface = SurfaceDark,
    onSurface = ForegroundDark,
    surfaceVariant = MutedDark,
    onSurfaceVariant = MutedForegroundDark,
    outline = BorderDark,
    error = ErrorColor,
    onError = Color.White,
)

/**
 * darkTheme defaults to the system setting, but a caller may pass it to force one mode.
 */
@Composable
fun StetickTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
