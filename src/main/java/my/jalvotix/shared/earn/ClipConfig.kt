package my.jalvotix.shared.earn

import kotlinx.serialization.Serializable

/**
 * Clip capture settings. Every field has a default, so a partial or missing
 * config still decodes.
 */
@Serializable
data class ClipConfig(
    val enabled: Boolean = false,
    val everyMinutes: Int = 10,
    val maxPerSession: Int = 6,
    val maxClipBytes: Long = 60_000_000,
    val minSeconds: Int = 20,
    val wifiOnly: Boolean = true,
    val mobileDailyMb: Int = 0,
    val minBatteryPct: Int = 20,
    val minFreeStorageMb: Int = 500,
    val holdDays: Int = 7,
    val partBytes: Int = 4_000_000,
    val driverEnabled: Boolean = true,
    val driverMaxPerDay: Int = 10,
)
