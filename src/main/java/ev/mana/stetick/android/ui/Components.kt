/*
 * Shared UI helpers: a lookup of the app's dependency container, a mapping from symbol names to
 * Material icons, a hex-text-to-Color parser and a top bar with a back arrow. The icon mapping and
 * the parser fall back to a fixed value, so an unknown symbol or bad hex text still yields
 * something drawable.
 */
package ev.mana.stetick.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext

import ev.mana.stetick.android.StetickApp
import ev.mana.stetick.android.di.AppContainer
import ev.mana.stetick.android.i18n.StetickStrings

/**
 * Reads LocalContext.current, so it can only run during composition; the cast throws
 * ClassCastException if the application object is not a StetickApp.
 */
@Composable
fun appContainer(): AppContainer =
    (LocalContext.current.applicationContext as StetickApp).container

/**
 * Several names share one icon: fork.knife and carrot.fill both give Restaurant, and lungs.fill
 * and wind both give Air. Any name not listed falls back to Star.
 */
fun habitIcon(symbol: String): ImageVector = when (symbol) {
    "sparkles" -> Icons.Filled.AutoAwesome
    "heart.fill" -> Icons.Filled.Favorite
    "drop.fill" -> Icons.Filled.WaterDrop
    "flame.fill" -> Icons.Filled.LocalFireDepartment
    "book.fill" -> Icons.Filled.MenuBook
    "figure.walk" -> Icons.Filled.DirectionsWalk
    "figure.run" -> Icons.Filled.DirectionsRun
    "figure.yoga" -> Icons.Filled.SelfImprovement
    "moon.fill" -> Icons.Filled.Bedtime
    "bed.double.fill" -> Icons.Filled.Bed
    "cup.and.saucer.fill" -> Icons.Filled.LocalCafe
    "pencil" -> Icons.Filled.Edit
    "music.note" -> Icons.Filled.MusicNote
    "target" -> Icons.Filled.TrackChanges
    "lightbulb.fill" -> Icons.Filled.Lightbulb
    "pills.fill" -> Icons.Filled.Medication
    "fork.knife" -> Icons.Filled.Restaurant
    "carrot.fill" -> Icons.Filled.Restaurant
    "dumbbell.fill", "figure.strengthtraining.traditional" -> Icons.Filled.FitnessCenter
    "paintbrush.fill" -> Icons.Filled.Brush
    "leaf.fill" -> Icons.Filled.Spa
    "figure.pool.swim" -> Icons.Filled.Pool
    "brain.head.profile" -> Icons.Filled.Psychology
    "graduationcap.fill" -> Icons.Filled.School
    "nosign" -> Icons.Filled.Block
    "hand.thumbsup.fill" -> Icons.Filled.ThumbUp
    "creditcard.fill" -> Icons.Filled.CreditCard
    "cart.fill" -> Icons.Filled.ShoppingCart
    "mug.fill" -> Icons.Filled.EmojiFoodBeverage
    "eye.fill" -> Icons.Filled.Visibility
    "bandage.fill" -> Icons.Filled.Healing
    "iphone" -> Icons.Filled.Smartphone
    "wineglass.fill" -> Icons.Filled.WineBar
    "cross.case.fill" -> Icons.Filled.MedicalServices
    "sun.max.fill" -> Icons.Filled.WbSunny
    "bicycle" -> Icons.Filled.DirectionsBike
    "timer" -> Icons.Filled.Timer
    "birthday.cake.fill" -> Icons.Filled.Cake
    "tv.fill" -> Icons.Filled.Tv
    "gamecontroller.fill" -> Icons.Filled.SportsEsports
    "figure.basketball" -> Icons.Filled.SportsBasketball
    "tree.fill" -> Icons.Filled.Park
    "figure.hiking" -> Icons.Filled.Hiking
    "lungs.fill", "wind" -> Icons.Filled.Air
    "checkmark.seal.fill" -> Icons.Filled.Verified
    "alarm.fill" -> Icons.Filled.Alarm
    "dollarsign.circle.fill" -> Icons.Filled.AttachMoney
    "tennis.racket" -> Icons.Filled.SportsTennis
    "books.vertical.fill" -> Icons.Filled.LibraryBooks
    "calendar" -> Icons.Filled.CalendarMonth
    "hourglass" -> Icons.Filled.HourglassEmpty
    "moon.stars.fill" -> Icons.Filled.NightsStay
    "soccerball" -> Icons.Filled.SportsSoccer
    else -> Icons.Filled.Star
}

fun parseHexColor(hex: String): Color {
    val clean = hex.removePrefix("#")
    // toLongOrNull returns null for non-hex text such as "zz0000", and that null selects the fixed
    // green fallback.
    val value = clean.toLongOrNull(16) ?: return Color(0xFF22C55E)
    // Always forced opaque
    val withAlpha = 0xFF000000L or value
    // For "#3366CC" the value is 0x3366CC and the OR yields 0xFF3366CC; with eight digits such as
    // "80FF0000", the alpha byte is overwritten, giving 0xFFFF0000.
    return Color(withAlpha)
}

/** Top bar with a back arrow, for the screens opened above the tabs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BackTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The auto-mirrored arrow flips in right-to-left layouts; the shared back label
                // serves as its accessibility description.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = StetickStrings.actionBack)
            }
        },
    )
}
