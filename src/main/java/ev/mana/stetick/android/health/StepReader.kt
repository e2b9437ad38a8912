package ev.mana.stetick.android.health

import android.content.Context
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.LocalDateTime

/**
 * Thin reader over Health Connect: whether the SDK is present, whether step
 * permission is granted, and today's step total. Failures degrade to
 * `null`/`false` rather than throwing.
 */
class StepReader(private val context: Context) {

    /** True when running on API 26+ and Health Connect reports itself available. */
    private val sdkAvailable: Boolean by lazy {
        // The API-level check short-circuits, so `getSdkStatus` is never called below API 26.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
    }

    /**
     * Lazily created: only touched once `sdkAvailable` is true, so we never
     * instantiate a client against a missing provider.
     */
    private val client: HealthConnectClient? by lazy {
        // A failing `getOrCreate` leaves the client null, which also makes `isAvailable` false.
        if (!sdkAvailable) null else runCatching { HealthConnectClient.getOrCreate(context) }.getOrNull()
    }

    val isAvailable: Boolean get() = client != null

    /** True if all [PERMISSIONS] are granted. */
    suspend fun hasPermission(): Boolean {
        val client = client ?: return false
        return runCatching {
            // Any failure while reading grants counts as not permitted.
            client.permissionController.getGrantedPermissions().containsAll(PERMISSIONS)
        }.getOrDefault(false)
    }

    /**
     * Steps recorded so far today (device-local midnight up to now). Returns
     * `null` when unavailable or not permitted — distinct from a real `0`.
     */
    suspend fun stepsToday(): Int? {
        val client = client ?: return null
        // Without permission the result is null rather than a failed or zero read.
        if (!hasPermission()) return null
        val now = LocalDateTime.now()
        // The window runs from the start of the current local date up to the same `now`, so both
        // ends are read at one instant.
        val start = now.toLocalDate().atStartOfDay()
        return runCatching {
            val response = client.aggregate(
                AggregateRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(start, now),
                ),
            )
            // If the response holds no step total, this yields null, not 0.
            response[StepsRecord.COUNT_TOTAL]?.toInt()
        }.getOrNull()
    }

    companion object {
        /** The read-steps permission. */
        val PERMISSIONS = setOf(HealthPermission.getReadPermission(StepsRecord::class))
    }
}
