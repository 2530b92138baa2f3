package my.jalvotix.shared.adas

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import my.jalvotix.shared.camview.CamCalibration
import my.jalvotix.shared.camview.CamView

/**
 * The ADAS engine. Keeps calibration, settings, per-type cooldowns, the
 * headway debounce, sign memory and the lane-departure latch.
 *
 * [feed] returns the alerts, the lead vehicle, the lane, the tracked things
 * and the view state ("dark" / "poor" / null).
 */
class AdasEngine(var settings: AdasSettings = Adas.DEFAULTS) {
    var calibration: CamCalibration? = null

    val lanes = LaneTracker()
    val tracker = ThingTracker()
    val viewCheck = ViewCheck()

    // Running mean of the ground model's log ratio, fed from close vehicles;
    // a large mean raises the doubt passed to [Ground.measure].
    private var ratioMean = 0.0
    private var ratioN = 0

    /**
     * Doubt stays 1.0 until 30 samples. After that it is 1 + 8 × (|mean| − 0.12), clamped to
     * 0..0.25 inside, so it peaks at 3.0. For example, a mean of 0.2 gives 1.64.
     */
    private val groundDoubt: Double
        get() = if (ratioN >= 30) {
            (1.0 + 8 * (abs(ratioMean) - 0.12).coerceIn(0.0, 0.25)).coerceAtMost(3.0)
        } else 1.0

    // Per-type cooldowns: last alert time + level. A "critical" alert may
    // break through the cooldown of a prior non-critical one of the same type.
    private val lastAlert = hashMapOf<String, Pair<Long, String?>>()

    private fun alert(arr: MutableList<AdasAlert>, a: AdasAlert, cooldown: Long) {
        val prev = lastAlert[a.type]
        // Repeats inside the cooldown are dropped, unless a critical alert follows a non-critical
        // one of the same type.
        if (prev != null && a.t - prev.first < cooldown &&
            !(a.level == "critical" && prev.second != "critical")) return
        lastAlert[a.type] = a.t to a.level
        if (a.type == "lane") laneArmed = false   // disarm until the lane edge clears
        arr.add(a)
    }

    private var sign: Pair<Int, Long>? = null
    private var close: Long? = null            // headway closing-debounce start
    private var laneSince: Long? = null        // lane-departure debounce start
    private var laneArmed = true               // re-armed once the lane edge clears

    fun feedSign(limitKmh: Int, t: Long) {
        // Limits outside 10..130 are ignored and the previous sign is kept.
        if (limitKmh in 10..130) sign = limitKmh to t
    }

    private fun centreX(th: Thing): Double = th.x + th.w / 2

    fun feed(
        t: Long, detections: List<Detection>, luma: Luma? = null,
        speedKmh: Double? = null, maneuverSoon: Boolean = false,
        cover: Cover = Cover.ALL,
    ): AdasResult {
        val sens = Adas.SENS[settings.sensitivity] ?: 1.0
        // A missing or non-finite speed counts as 0, which mutes every speed-gated alert below.
        val speed = speedKmh?.takeIf { it.isFinite() } ?: 0.0
        val speedMs = speed / 3.6
        val alerts = mutableListOf<AdasAlert>()
        // When disabled, no state is touched, not even the trackers.
        if (!settings.enabled) return AdasResult(alerts, null, null, emptyList())

        val aspect = if (luma != null && luma.w > 0 && luma.h > 0) luma.w.toDouble() / luma.h else null

        // Is the camera view usable? A dark or poor view mutes analysis and
        // resets the trackers.
        var view: String? = null
        if (luma != null) {
            val h = calibration?.let { CamView.horizon(it, 1.0 / (aspect ?: 0.75)) }
            view = viewCheck.update(t, luma, lanes.vanishRow, h, speed)
            if (view == "dark" || view == "poor") {
                // Debounces are cleared so a stale start time cannot fire an alert once the view
                // recovers. Cooldowns are kept.
                tracker.reset(); lanes.reset(); close = null; laneSince = null
                return AdasResult(alerts, null, null, emptyList(), view)
            }
        }

        val confidence = Adas.confidenceOf(settings)
        val accepted = detections.filter { it.score >= Adas.minScore(confidence, it.label) }
        val classified = Adas.classifyThings(accepted, speed, aspect)

        for (th in classified) {
            val m = Ground.measure(
                th.kind, th.x, th.y, th.w, th.h, settings.fov, calibration,
                aspect?.let { 1.0 / it }, groundDoubt)
            if (m != null) {
                th.distance = m.metres
                th.distSigma = m.sigma
                if (m.logRatio != null && th.kind in Adas.VEHICLES && m.metres < 40) {
                    ratioN++
                    ratioMean += (m.logRatio - ratioMean) / min(ratioN, 100)
                }
            }
        }
        val tracked = tracker.update(t, classified, cover)
        val shown = tracked.map { it.thing }

        val lane: LaneState? = if (luma != null && settings.lane) {
            lanes.update(
                luma, t,
                shown.filter { it.kind in Adas.VEHICLES },   // anchor off real vehicles only
            )
        } else {
            // With lanes off, the tracker is reset so it starts fresh when lanes are enabled
            // again.
            lanes.reset(); null
        }

        // Without a confident lane, fall back to a fixed centre corridor.
        val usable = if (lane != null && lane.confidence >= 0.5) lane else null
        // Half-width of the corridor is 55% of the lane width, clamped to 0.12..0.30. For example,
        // a width of 0.4 gives 0.22. Riders get 0.06 extra.
        val cw = if (usable != null) min(0.30, max(0.12, usable.width * 0.55)) else 0.16
        val cc = usable?.centre ?: 0.5

        // Things must reach below the horizon (plus a small margin) to count.
        val hy = calibration?.let {
            (CamView.horizon(it, 1.0 / (aspect ?: 0.75)) + 0.01).coerceIn(0.3, 0.5)
        } ?: 0.5

        val lead = shown.filter {
            it.kind in Adas.VEHICLES &&
                abs(centreX(it) - cc) < (if (it.kind == "rider" || it.kind == "motorcycle") cw + 0.06 else cw) &&
                it.y + it.h > hy && it.distance != null
        }.minByOrNull { it.distance!! }

        var headway: Lead? = null
        if (lead != null) {
            // This never fails, because lead was picked from shown, which maps tracked one to one.
            val tk = tracked.first { it.thing === lead }
            val d = lead.distance!!
            val closing = tk.closing
            val ttc = tk.timeToContact()
            // Headway is in seconds. For example, 20 m at 72 km/h (20 m/s) gives 1.0 s.
            val hw = if (speedMs > 1) d / speedMs else null
            headway = Lead(d, closing, ttc, hw, lead.kind)

            if (speed >= 20) {
                // Collision: time to contact with the lead.
                if (settings.collision && ttc != null) {
                    // sens scales every threshold, so a larger value alerts earlier.
                    if (ttc <= 1.6 * sens) {
                        alert(alerts, AdasAlert("collision", "critical", t, ttc = ttc, label = lead.kind), 2500)
                    } else if (ttc <= 2.6 * sens) {
                        alert(alerts, AdasAlert("collision", "warn", t, ttc = ttc, label = lead.kind), 4000)
                    }
                }
                // Headway: following too closely for at least 2 s.
                if (settings.headway && hw != null && speed >= 30) {
                    if (hw < 0.9 * sens && d < 60) {
                        // The start time is set on the first close tick, and any tick that is not
                        // close clears it. The alert needs 2 s of unbroken closeness.
                        val cs = close ?: t.also { close = it }
                        if (t - cs >= 2000L) {
                            alert(alerts, AdasAlert("headway", "warn", t, headway = hw), 8000)
                        }
                    } else close = null
                } else close = null
                // Rider ahead within reaction distance.
                if (settings.people && lead.kind == "rider") {
                    // For example, at 36 km/h (10 m/s) the reaction distance is 12 m.
                    val reaction = max(8.0, speedMs * 1.2)
                    if (d < reaction * sens && closing > -0.5) {
                        alert(alerts,
                            AdasAlert("rider", if (d < 5 * sens) "critical" else "warn",
                                t, distance = d, bike = lead.bike), 5000)
                    }
                }
            } else close = null
        } else close = null

        // Pedestrians and bicycles in the centre path.
        if (settings.people && speed >= 5) {
            val body = shown.filter {
                (it.kind == "pedestrian" || it.kind == "bicycle") &&
                    abs(centreX(it) - cc) < 0.26 && it.y + it.h > 0.55 && it.distance != null
            }
            val near = body.minByOrNull { it.distance!! }
            if (near != null) {
                val d = near.distance
                // For example, at 10 m/s and sens 1, the warning distance is 21 m.
                val warnAt = max(10.0, speedMs * 1.6 + 5) * sens
                if (d!! < 8 * sens) {
                    alert(alerts, AdasAlert("people", "critical", t, null, null, null, d, null, near.kind), 3000)
                } else if (d < warnAt) {
                    alert(alerts, AdasAlert("people", "warn", t, null, null, null, d, null, near.kind), 4000)
                }
            }
        }

        // Officer ahead (opt-in). Fixed 20 s cooldown.
        if (settings.officer) {
            val trap = shown.filter {
                it.kind == "officer" && abs(centreX(it) - cc) < 0.32 &&
                    it.y + it.h > hy && it.distance != null && it.distance!! < 45
            }.minByOrNull { it.distance!! }
            if (trap != null) {
                alert(alerts, AdasAlert("officer", "warn", t, distance = trap.distance), 20_000L)
            }
        }

        // Lane departure: close to the edge or about to cross it. Slow speed,
        // an upcoming maneuver or an uncertain lane suppress it. Re-arms once
        // the edge clears.
        if (lane != null) {
            val edge = lane.edge
            // Sensitivity only widens or narrows the edge band here; its exact value is not used.
            val edgeScale = if (sens > 1) 1.25 else if (sens < 1) 0.7 else 1.0
            val crossing = edge < edgeScale * 0.18 || (lane.tlc < 0.9 * sens && edge < 0.3)
            // Re-arming runs even when lane alerts are off or suppressed.
            if (edge > 0.3) laneArmed = true
            if (settings.lane && speed >= 60 && !maneuverSoon && usable != null && crossing) {
                val ls = laneSince ?: t.also { laneSince = it }
                // Crossing must hold for 300 ms, and the lane must have been re-armed since the
                // last lane alert.
                if (t - ls >= 300L && laneArmed) {
                    val side = if (lane.offset > 0) "right" else "left"
                    alert(alerts,
                        AdasAlert("lane", "warn", t,
                            side = side, tlc = lane.tlc.takeIf { it.isFinite() }),
                        6000)
                }
            } else laneSince = null
        } else laneSince = null

        val s = sign
        // A sign counts for 60 s, and only when the speed exceeds the limit by more than 5 km/h.
        if (settings.sign && s != null && t - s.second < 60_000L && speed > s.first + 5) {
            alert(alerts, AdasAlert("sign", "warn", t, limitKmh = s.first), 15_000L)
        }

        return AdasResult(alerts, headway, lane, shown, view)
    }
}
