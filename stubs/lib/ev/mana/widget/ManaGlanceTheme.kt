// Stand-in for the maker's library ev.mana.widget (not available): small working replacement, own code.
package ev.mana.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.glance.GlanceTheme
import androidx.glance.color.ColorProvider
import androidx.glance.color.ColorProviders
import androidx.glance.color.colorProviders
import ev.mana.tokens.ManaTheme

/** [GlanceTheme] in [theme]'s colours, light or dark following the device. */
@Composable
fun ManaGlanceTheme(theme: ManaTheme, content: @Composable () -> Unit) {
    val colors = remember(theme) { glanceColors(theme) }
    GlanceTheme(colors = colors, content = content)
}

// Each role pairs the light scheme's colour (day) with the dark scheme's (night).
private fun glanceColors(theme: ManaTheme): ColorProviders {
    val l = theme.light
    val d = theme.dark
    return colorProviders(
        primary = ColorProvider(l.primary, d.primary),
        onPrimary = ColorProvider(l.onPrimary, d.onPrimary),
        primaryContainer = ColorProvider(l.primaryContainer, d.primaryContainer),
        onPrimaryContainer = ColorProvider(l.onPrimaryContainer, d.onPrimaryContainer),
        secondary = ColorProvider(l.secondary, d.secondary),
        onSecondary = ColorProvider(l.onSecondary, d.onSecondary),
        secondaryContainer = ColorProvider(l.secondaryContainer, d.secondaryContainer),
        onSecondaryContainer = ColorProvider(l.onSecondaryContainer, d.onSecondaryContainer),
        tertiary = ColorProvider(l.tertiary, d.tertiary),
        onTertiary = ColorProvider(l.onTertiary, d.onTertiary),
        tertiaryContainer = ColorProvider(l.tertiaryContainer, d.tertiaryContainer),
        onTertiaryContainer = ColorProvider(l.onTertiaryContainer, d.onTertiaryContainer),
        error = ColorProvider(l.error, d.error),
        errorContainer = ColorProvider(l.errorContainer, d.errorContainer),
        onError = ColorProvider(l.onError, d.onError),
        onErrorContainer = ColorProvider(l.onErrorContainer, d.onErrorContainer),
        background = ColorProvider(l.background, d.background),
        onBackground = ColorProvider(l.onBackground, d.onBackground),
        surface = ColorProvider(l.surface, d.surface),
        onSurface = ColorProvider(l.onSurface, d.onSurface),
        surfaceVariant = ColorProvider(l.surfaceVariant, d.surfaceVariant),
        onSurfaceVariant = ColorProvider(l.onSurfaceVariant, d.onSurfaceVariant),
        outline = ColorProvider(l.outline, d.outline),
        inverseOnSurface = ColorProvider(l.inverseOnSurface, d.inverseOnSurface),
        inverseSurface = ColorProvider(l.inverseSurface, d.inverseSurface),
        inversePrimary = ColorProvider(l.inversePrimary, d.inversePrimary),
        widgetBackground = ColorProvider(l.background, d.background),
    )
}
