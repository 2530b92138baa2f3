package my.jalvotix.shared.guidance

/**
 * Announcement distances in metres: the advance warning within [advance], the immediate
 * instruction within [now].
 */
data class VoiceThresholds(val advance: Double, val now: Double)
