/*
 * Supplies an empty pause-or-dispose result for a lifecycle resume/pause effect, so nothing runs
 * when the lifecycle pauses or the effect is disposed.
 */
package ev.mana.stetick.android.ui.screens

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class TodayScreenPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // No cleanup needed on pause or dispose.
    }
}
