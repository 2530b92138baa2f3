package my.jalvotix.shared.earn

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * How the capture loop behaves: picture cadence and size, network rules, GPS thinning, clips,
 * speed-dependent cadence bands and the turn (event checkpoint) trigger.
 */
@Serializable
data class CaptureConfig(
    val snapshotEverySec: Int = 60, // default picture cadence (s)
    val maxSecondsWithoutSnapshot: Int = 300,
    val longSidePx: Int = 960,
    val quality: Int = 65,
    val format: String = "jpeg",
    val minSpeedKmh: Int = 5,
    val maxSnapshotBytes: Int = 3_000_000,
    val gpsOverMobile: Boolean = true,
    val picturesWifiOnly: Boolean = true,
    val checkpointEverySec: Int = 30, // base of the batch flush window
    val qualityFilters: Boolean = true,
    val thinning: GpsThinning = GpsThinning(),
    val clips: ClipConfig = ClipConfig(),
    val speedBands: List<SpeedBand> = emptyList(), // adaptive cadence override (empty = off)
    val turnDegrees: Int = 0, // event trigger: bend in degrees — 0 = off
    val turnWindowSec: Int = 6, // ... measured across this many seconds
    val turnMinSpeedKmh: Int = 10, // ... only once moving faster than this
    val turnMinGapSec: Int = 5, // ... at least this far from the last checkpoint
    val turnMaxPerMin: Int = 6, // ... at most this many event checkpoints per minute
) {
    /** The per-batch flush window (ms), clamped 10–300 s. */
    val batchEveryMs: Long
        get() = checkpointEverySec.coerceIn(10, 300) * 1_000L

    /** The bend (°) that triggers an event checkpoint, clamped 20–180. */
    val turnAngle: Double
        get() = turnDegrees.coerceIn(MIN_TURN_DEGREES, 180).toDouble()

    /** The event-checkpoint floor spacing (ms), clamped 5 s–10 min. */
    val turnMinGapMs: Long
        get() = turnMinGapSec.coerceIn(MIN_PICTURE_SEC, MAX_PICTURE_SEC) * 1_000L

    /** Event checkpoints allowed in a minute, clamped 1–60. */
    val turnPerMinute: Int
        get() = turnMaxPerMin.coerceIn(1, 60)

    /** Whether the turn trigger is on at all (0 = off). */
    val turnOn: Boolean
        get() = turnDegrees > 0

    /** The heading lookback (ms) a bend is measured across, clamped 2–30 s. */
    val turnWindowMs: Long
        get() = turnWindowSec.coerceIn(2, 30) * 1_000L

    /** The adaptive snapshot cadence (seconds) at a given speed — the highest band at or below it, else the default. */
    fun intervalSecAt(speedKmh: Double): Int {
        // With no matching band (empty list, speed below every band, or a NaN speed) the default
        // is returned unclamped.
        var sec = snapshotEverySec
        // Starts below any Int so that even a band starting at a negative speed can match.
        var best = Int.MIN_VALUE
        // Band order doesn't matter: the band with the highest fromKmh at or below the speed wins,
        // and on equal fromKmh the first listed keeps it. E.g. bands 0→120, 30→60 and 80→20 give
        // 60 s at 50 km/h.
        for (b in speedBands) if (b.fromKmh <= speedKmh && b.fromKmh > best) {
            best = b.fromKmh
            // Only band cadences are clamped to 5–600 s.
            sec = b.everySec.coerceIn(MIN_PICTURE_SEC, MAX_PICTURE_SEC)
        }
        return sec
    }

    /**
     * Fields still at their default values are left out of the output, and parse fills them back
     * in.
     */
    fun toJson(): String = json.encodeToString(this)

    companion object {
        /** Lower bound of the turn angle. */
        const val MIN_TURN_DEGREES = 20

        /** Upper bound of a band's picture cadence and of the turn gap, in seconds. */
        const val MAX_PICTURE_SEC = 600

        /** Lower bound of a band's picture cadence and of the turn gap, in seconds. */
        const val MIN_PICTURE_SEC = 5

        private val json = Json {
            // Unknown keys are skipped rather than failing the whole parse.
            ignoreUnknownKeys = true
            prettyPrint = true
        }

        fun parse(text: String?): CaptureConfig {
            if (text.isNullOrBlank()) return CaptureConfig()
            return try {
                json.decodeFromString<CaptureConfig>(text)
            } catch (e: Exception) {
                // Any decode error resets every field to its default, not just the bad one.
                CaptureConfig() // unparsable config -> defaults
            }
        }
    }
}
