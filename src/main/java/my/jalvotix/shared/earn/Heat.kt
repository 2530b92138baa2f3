package my.jalvotix.shared.earn

/**
 * Device-heat settings for the thermal check. Thermal status values follow
 * Android's `PowerManager.THERMAL_STATUS_*` levels.
 *
 * At [DEFAULT] the only gates are the hardware [CRITICAL] status and the
 * [UNSAFE_C] battery ceiling. [PHONE_WARNING] also counts the [SEVERE] status
 * as overheated. The remaining settings are battery-temperature limits in
 * degrees C. The setting is clamped to {0, 1, 40, 43, 46, 50}; any other value
 * is treated as [DEFAULT].
 */
object Heat {
    /** No user limit. */
    const val DEFAULT = 0

    /** Also counts the [SEVERE] thermal status as overheated. */
    const val PHONE_WARNING = 1

    const val SEVERE = 3  // Android thermal status: severe

    const val CRITICAL = 4 // Android thermal status: critical, always overheated

    // The settings offered to the user, in ascending order.
    val LIMITS = listOf(DEFAULT, PHONE_WARNING, 40, 43, 46, 50)

    /**
     * Null or any unlisted value falls back to DEFAULT, so 45 means no battery limit at all.
     */
    fun clean(value: Int?): Int = if (value in LIMITS) value!! else DEFAULT

    /** Battery temperature at or above which the device always counts as
     *  overheated, whatever the setting. */
    const val UNSAFE_C = 55.0

    /** Whether the thermal status, the battery temperature or the user's limit
     *  says that the device is running hot. */
    fun overheated(limitC: Int, thermalStatus: Int?, batteryC: Double?): Boolean {
        // A missing status counts as 0, below SEVERE, so only the battery checks can trip.
        val status = thermalStatus ?: 0
        // Hardware critical status is always overheated.
        if (status >= CRITICAL) return true
        // Hard safety ceiling regardless of the setting.
        if (batteryC != null && batteryC >= UNSAFE_C) return true
        // The else branch is reached only for 40, 43, 46 or 50, and compares the battery against
        // that value.
        return when (clean(limitC)) {
            DEFAULT -> false
            PHONE_WARNING -> status >= SEVERE
            else -> batteryC != null && batteryC >= limitC
        }
    }
}
