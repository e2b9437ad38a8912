// Stand-in for the maker's library ev.mana.tokens (not available): small working replacement, own code.
package ev.mana.tokens

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * The colour worlds ("Farbwelten") an app can wear. [id] is the stored / synced wire form,
 * [label] the German name shown in the appearance screen.
 */
enum class ManaTheme(val id: String, val label: String, val light: ColorScheme, val dark: ColorScheme) {
    /** Calm green (the values of the app's own ui/theme/Theme.kt). */
    STETIG(
        id = "stetig",
        label = "Stetig",
        light = lightColorScheme(
            primary = Color(0xFF16A34A),
            onPrimary = Color(0xFFFFFFFF),
            background = Color(0xFFF4FBF4),
            onBackground = Color(0xFF14210F),
            surface = Color(0xFFFFFFFF),
            onSurface = Color(0xFF14210F),
            surfaceVariant = Color(0xFFE7F2E2),
            onSurfaceVariant = Color(0xFF5C7053),
            outline = Color(0xFFCFE3C8),
            error = Color(0xFFC0392B),
            onError = Color.White,
        ),
        dark = darkColorScheme(
            primary = Color(0xFF4ADE80),
            onPrimary = Color(0xFF0F140D),
            background = Color(0xFF0F140D),
            onBackground = Color(0xFFE7EFE2),
            surface = Color(0xFF181F15),
            onSurface = Color(0xFFE7EFE2),
            surfaceVariant = Color(0xFF222B1E),
            onSurfaceVariant = Color(0xFF9BAC92),
            outline = Color(0xFF323D2C),
            error = Color(0xFFC0392B),
            onError = Color.White,
        ),
    ),

    /** Fresher, lighter green-teal. */
    FRISCHGRUEN(
        id = "frischgruen",
        label = "Frischgrün",
        light = lightColorScheme(
            primary = Color(0xFF0D9488),
            onPrimary = Color(0xFFFFFFFF),
            background = Color(0xFFF0FBF8),
            onBackground = Color(0xFF0E2420),
            surface = Color(0xFFFFFFFF),
            onSurface = Color(0xFF0E2420),
            surfaceVariant = Color(0xFFDDF4EE),
            onSurfaceVariant = Color(0xFF4E6B64),
            outline = Color(0xFFBFE3D9),
            error = Color(0xFFC0392B),
            onError = Color.White,
        ),
        dark = darkColorScheme(
            primary = Color(0xFF2DD4BF),
            onPrimary = Color(0xFF0B1513),
            background = Color(0xFF0B1513),
            onBackground = Color(0xFFE0F2EE),
            surface = Color(0xFF12201D),
            onSurface = Color(0xFFE0F2EE),
            surfaceVariant = Color(0xFF1C2E2A),
            onSurfaceVariant = Color(0xFF93B3AB),
            outline = Color(0xFF2C433E),
            error = Color(0xFFC0392B),
            onError = Color.White,
        ),
    ),
}
