package my.jalvotix.shared

import my.jalvotix.shared.camview.CamView
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.guidance.CameraWatcher
import my.jalvotix.shared.guidance.Cameras
import my.jalvotix.shared.guidance.CurveWatch
import my.jalvotix.shared.guidance.CurveWatcher
import my.jalvotix.shared.guidance.Curves
import my.jalvotix.shared.guidance.DriveState
import my.jalvotix.shared.guidance.Fix
import my.jalvotix.shared.guidance.GuidancePicture
import my.jalvotix.shared.guidance.Incident
import my.jalvotix.shared.guidance.Incidents
import my.jalvotix.shared.guidance.InstructionInput
import my.jalvotix.shared.guidance.JunctionAnalysis
import my.jalvotix.shared.guidance.JunctionCount
import my.jalvotix.shared.guidance.JunctionItem
import my.jalvotix.shared.guidance.JunctionView
import my.jalvotix.shared.guidance.Junctions
import my.jalvotix.shared.guidance.LimitSegment
import my.jalvotix.shared.guidance.NavSession
import my.jalvotix.shared.guidance.PreparedRoute
import my.jalvotix.shared.guidance.REROUTE_COOLDOWN_MS
import my.jalvotix.shared.guidance.RouteCamera
import my.jalvotix.shared.guidance.RoutedIncident
import my.jalvotix.shared.guidance.SimulatedDrive
import my.jalvotix.shared.guidance.SpeedAlert
import my.jalvotix.shared.guidance.SpeedLimits
import my.jalvotix.shared.guidance.VoicePlanner
import my.jalvotix.shared.guidance.describe
import my.jalvotix.shared.guidance.findNewRoute
import my.jalvotix.shared.guidance.formatDistance
import my.jalvotix.shared.guidance.formatDuration
import my.jalvotix.shared.guidance.headingOf
import my.jalvotix.shared.guidance.parseRouteReply
import my.jalvotix.shared.guidance.prepareRoute
import my.jalvotix.shared.guidance.spokenDistance
import my.jalvotix.shared.i18n.LANGUAGES
import my.jalvotix.shared.i18n.Translator
import my.jalvotix.shared.i18n.pickLanguage
import my.jalvotix.shared.net.ChoosingRoutes
import my.jalvotix.shared.net.NavServiceRoutes
import my.jalvotix.shared.net.OnPhoneMode
import my.jalvotix.shared.net.OnPhoneRoutes
import my.jalvotix.shared.net.PhoneRouter
import my.jalvotix.shared.net.RouteOptions
import my.jalvotix.shared.net.RouteSource
import my.jalvotix.shared.net.RouteUnavailable
import my.jalvotix.shared.net.ServiceSettings
import my.jalvotix.shared.net.fetchCameras
import my.jalvotix.shared.net.fetchJunctions as fetchJunctionsRemote
import my.jalvotix.shared.net.fetchServiceSettings
import my.jalvotix.shared.net.fetchSpeedLimits
import my.jalvotix.shared.net.parseTraceLimits
import my.jalvotix.shared.net.traceLimitsRequest
import my.jalvotix.shared.places.Ahead
import my.jalvotix.shared.places.Along
import my.jalvotix.shared.places.AlongPlace
import my.jalvotix.shared.places.Emergency
import my.jalvotix.shared.places.EmergencyConfig
import my.jalvotix.shared.places.EmergencyGroup
import my.jalvotix.shared.places.Environment
import my.jalvotix.shared.places.PlaceConditions
import my.jalvotix.shared.places.PlaceHit
import my.jalvotix.shared.places.PlacePack
import my.jalvotix.shared.places.RankedStop
import my.jalvotix.shared.places.Stops
import my.jalvotix.shared.traffic.TrafficFeed
import my.jalvotix.shared.traffic.fetchTrafficFeed
import java.util.HashSet
import kotlin.math.roundToInt
import kotlin.time.TimeSource

/**
 * The core every platform shell drives.
 *
 * Holds the prepared route, the guidance session, the voice planner, and the live
 * simulation. A shell asks for the current `DriveUpdate` and paints it; the speed
 * alert, progress, instruction, and voice all come from here.
 */
class DriveEngine(
    // Monotonic milliseconds; defaults to the monotonic time source.
    private val now: () -> Long = run { val t0 = TimeSource.Monotonic.markNow(); { t0.elapsedNow().inWholeMilliseconds } },
) {
    private var route: PreparedRoute? = null
    private var session: NavSession? = null
    private var voice: VoicePlanner? = null
    private var simulation: SimulatedDrive? = null
    private var pendingIntro: String? = null

    private var translator: Translator = Translator.forLanguage("en")

    /** The customer's own language: voice and on-screen text follow it unless
     *  another voice language is chosen (see [voiceLanguage]). */
    var language: String = "en"
        private set

    /** A different language for the SPOKEN guidance only — `null` speaks [language]. */
    var voiceLanguage: String? = null
        private set
    private var voiceLanguageTranslator: Translator? = null

    /** The translator guidance is SPOKEN in: the voice override when one is loaded,
     *  otherwise the language drawn on the screen. */
    private val voiceTranslator: Translator get() = voiceLanguageTranslator ?: translator

    // ── Hazard warnings (see SpeedLimits / SpeedAlert / Curves) ─────────────
    private var limits: List<LimitSegment> = emptyList()
    private var speedAlert: SpeedAlert = SpeedAlert()
    private var curves: CurveWatcher? = null
    /** Raw speed-camera locations; their along-route distances are recomputed
     *  whenever the set or the route changes. */
    private var cameraPoints: List<LatLon> = emptyList()
    private var cameras: CameraWatcher? = null
    // ── Offline place data (see PlacePack / Stops) ───────────
    var placePack: PlacePack = PlacePack(emptyList())
        private set
    private var incidents: List<Incident> = emptyList()
    private var routedIncidents: List<RoutedIncident> = emptyList()
    private val announcedIncidents = HashSet<String>()
    private val answeredIncidents = HashSet<String>()
    // ── Junction lane analysis (see Junctions) ──────────────────────────────
    private var jnItems: List<JunctionItem>? = null
    private var jnKey: Int? = null
    private var jnBase: Double? = null
    private var jnAsked: Boolean = false
    // Starts at half of Long.MIN_VALUE so that now() - jnFailedAt cannot overflow, yet is still
    // far beyond 20 s; the first lane fetch is never held back.
    private var jnFailedAt: Long = Long.MIN_VALUE / 2
    private var jnPoints: List<LatLon> = emptyList()
    private var aheadPlaces: List<AlongPlace> = emptyList()
    /** Route distance of the latest update — for "what's ahead" but also what
     *  keeps a user-added stop waiting until it is behind you. */
    private var lastAlong: Double = 0.0
    /** Replace the place pack; rest stops along the active route are looked up again. */
    fun setPlacePack(pack: PlacePack) {
        placePack = pack
        // With no active route the pack is only stored; start looks places up.
        route?.let { aheadPlaces = Along.placesAlong(pack, it.line, AHEAD_KINDS, language) }
    }
    var emergency: EmergencyConfig = Emergency.DEFAULT
        private set

    /** Swap the guidance language. */
    fun setLanguage(requested: String?, phoneLanguages: List<String> = emptyList()) {
        language = pickLanguage(requested, phoneLanguages)
        // Rest stops along the active route keep the language they were looked up in; setPlacePack
        // or the next route refreshes them.
        translator = Translator.forLanguage(language)
    }

    /** A sample sentence in the spoken language. */
    fun voiceSample(): String = VoicePlanner(voiceTranslator).sample()

    /**
     * Choose the SPOKEN guidance language — `null` follows [language], the normal case.
     * An unsupported language is dropped, so guidance is spoken in [language].
     */
    fun setVoiceLanguage(language: String?) {
        voiceLanguage = language?.takeIf { it in LANGUAGES }
        // A voice planner already built keeps its translator until start or reroute builds a new
        // one. Hazard speech in update switches at once.
        voiceLanguageTranslator = voiceLanguage?.let { Translator.forLanguage(it) }
    }

    /** A translated UI string. */
    fun text(key: String, values: Map<String, Any> = emptyMap()): String = translator(key, values)

    //  Granular hazard alerts

    private var warnLimits: Boolean = true
    private var warnCurves: Boolean = true
    private var warnCameras: Boolean = true

    /** Conditions to show for a place, read from its JSON. */
    // Times stay as the {time} placeholder in the phrases.
    fun conditions(json: String): PlaceConditions? = Environment.place(json, language, translator) { "{time}" }

    /** Which of the hazard alerts are given. */
    fun setWarnings(
        limits: Boolean,
        curves: Boolean,
        cameras: Boolean,
    ) {
        warnLimits = limits
        warnCurves = curves
        warnCameras = cameras
    }

    /**
     * Point the engine at the route service; routing then chooses between it and
     * the on-phone router.
     */
    fun configureService(
        baseUrl: String,
        token: String,
    ) {
        serviceUrl = baseUrl
        serviceToken = token
        serverRoutes = NavServiceRoutes(baseUrl, token)
        // routes is rebuilt from both sources here, which replaces any source set by
        // useRouteSource.
        routes = choice.with(serverRoutes, phoneRoutes)
    }

    /** Use an on-phone router, or null for none. */
    fun usePhoneRouter(router: PhoneRouter?) {
        phoneRouter = router
        phoneRoutes = router?.let(::OnPhoneRoutes)
        routes = choice.with(serverRoutes, phoneRoutes)
    }

    val hasPhoneRouter: Boolean get() = phoneRoutes != null

    /** Which router plans a trip. */
    val onPhoneMode: OnPhoneMode get() = choice.mode

    fun setOnPhoneMode(mode: String?) {
        choice.mode = OnPhoneMode.parse(mode)
        routes = choice.with(serverRoutes, phoneRoutes)
    }

    // Where routes come from: [routes] is derived from the service source and the
    // on-phone source through [choice], so it is rebuilt whenever either of them or
    // the choice changes.
    private var routes: RouteSource? = null
    private var serverRoutes: RouteSource? = null
    private var phoneRoutes: RouteSource? = null
    private val choice = ChoosingRoutes(null, null)
    private var serviceUrl: String? = null
    private var serviceToken: String = ""
    private var phoneRouter: PhoneRouter? = null
    private var rerouting = false
    private var lastRerouteAt: Long? = null
    private var lastFix: Fix? = null
    private var lastHeading: Double? = null

    // The stops steering the route, and the profile to keep routing with when the
    // customer changes them mid-drive.
    private var routeOptions: RouteOptions = RouteOptions()
    private var routeProfile: String = "car"

    /** Intermediate stops, in order — what the sheet lists and the map draws. */
    val stops: List<LatLon> get() = routeOptions.via

    /** Replace the stops (at most three); reroutes go through them. */
    fun setStops(via: List<LatLon>) {
        // Stops beyond the third are dropped without notice.
        routeOptions = routeOptions.copy(via = via.take(3))
    }

    /** Plan a route and return the raw reply the drive screen loads.
     *
     *  Throws RouteUnavailable with a translation key.
     */
    suspend fun routeTo(
        from: LatLon,
        to: LatLon,
        profile: String = "car",
        options: RouteOptions = RouteOptions(),
    ): String {
        val rs = routes
            ?: throw RouteUnavailable("route.unavailable", "no route service configured")
        // Only the stored copy used by reroutes drops alternatives. The request below still uses
        // the caller's options.
        routeOptions = options.copy(alternatives = 0)
        routeProfile = profile
        // Parse once so a bad reply fails here rather than when the drive starts.
        val reply = rs.route(from, to, null, profile, options)
        parseRouteReply(reply)
        return reply
    }

    /** Install a route reply as the active route. */
    fun start(routeJson: String) {
        val prepared = prepareRoute(parseRouteReply(routeJson))
        route = prepared
        session = NavSession(prepared)
        simulation = null
        lastFix = null
        lastHeading = null
        val planner = VoicePlanner(voiceTranslator)
        pendingIntro = planner.intro(prepared)
        voice = planner
        // Hazard watchers for this route; speed limits and cameras are set later.
        cameraPoints = emptyList()
        prepareHazards(prepared)
    }

    /** Build (or rebuild after a reroute) the hazard watchers, the rest stops
     *  along the route and the incidents on it for a new prepared route. */
    private fun prepareHazards(prepared: PreparedRoute) {
        // Limits are emptied here, including after a reroute, so speed-limit warnings stay silent
        // until applyRouteFacts installs new ones.
        limits = emptyList()
        speedAlert = SpeedAlert()
        curves = CurveWatcher(Curves.find(prepared.line, prepared.maneuvers))
        // On a reroute the existing camera points are kept and measured along the new line.
        cameras = CameraWatcher(Cameras.along(prepared.line, cameraPoints))
        aheadPlaces = Along.placesAlong(placePack, prepared.line, AHEAD_KINDS, language)
        lastAlong = 0.0
        routedIncidents = Incidents.onRoute(prepared.line, incidents)
        announcedIncidents.clear()
    }

    /** A display-only update for the start of a route reply. */
    fun preview(routeJson: String): DriveUpdate {
        val prepared = prepareRoute(parseRouteReply(routeJson))
        // An empty line falls back to 0,0 as the start point, and the fix claims 5 m of accuracy.
        val start = prepared.line.points.firstOrNull() ?: LatLon(0.0, 0.0)
        val fix = Fix(start.lat, start.lon, 5.0)
        val progress = NavSession(prepared).update(fix)
        return toUpdate(fix, progress, prepared)
    }

    /** Points along a route reply to search for stops near [along]. */
    fun stopSearchPoints(
        routeJson: String,
        along: Double,
    ): List<LatLon> {
        val prepared = prepareRoute(parseRouteReply(routeJson))
        return Stops.searchPoints(prepared.line, along)
    }

    /** Rank place hits as stops along a route reply. */
    fun rankStops(
        routeJson: String,
        along: Double,
        hits: List<PlaceHit>,
        speedKmh: Double,
    ): List<RankedStop> {
        val prepared = prepareRoute(parseRouteReply(routeJson))
        return Stops.rank(hits, prepared.line, along, speedKmh)
    }

    /** Add a stop to the given ordered stop list of a route reply. */
    fun withStop(routeJson: String, stops: List<LatLon>, stop: LatLon): List<LatLon>? {
        val prepared = prepareRoute(parseRouteReply(routeJson))
        return Stops.addStop(stops, stop, prepared.line)
    }

    /** Advance the simulated drive and return the frame. */
    fun simulateStep(seconds: Double): DriveUpdate? {
        val sim = simulation ?: return null
        return update(sim.step(seconds))
    }

    fun setSimulationSpeed(kmh: Double) {
        simulation?.setSpeedKmh(kmh)
    }

    /** Start [routeJson] and simulate driving it at [speedKmh]. */
    fun startSimulation(
        routeJson: String,
        speedKmh: Double,
    ) {
        start(routeJson)
        // start has just set route or thrown, so route is not null here.
        simulation = SimulatedDrive(route!!, speedKmh)
    }

    /** End the drive. */
    fun stop() {
        // Hazard watchers, incidents and stops are left in place; the next start or reroute
        // rebuilds the watchers.
        route = null
        session = null
        voice = null
        pendingIntro = null
        simulation = null
        lastFix = null
        lastHeading = null
        lastRerouteAt = null
    }

    val active: Boolean get() = session != null

    /** Metres driven along the route so far. */
    val distanceAlong: Double get() = lastAlong

    /** Advance guidance with a GPS reading. Heading falls back to the last derived one;
     *  an off-route reading with a route source flags a reroute, at most every 10 s. */
    fun update(reading: Fix): DriveUpdate? {
        val s = session ?: return null
        // The heading is derived from this reading and the previous raw reading. When none can be
        // derived, the last known heading is kept.
        val heading = headingOf(reading, lastFix)?.toDouble() ?: lastHeading
        val fix = reading.copy(heading = heading)
        // The raw reading is stored without the derived heading; reroute attaches lastHeading
        // again.
        lastFix = reading
        lastHeading = heading
        val progress = s.update(fix)
        // Arrival ends the simulation, so simulateStep returns null from then on.
        if (progress.state == DriveState.ARRIVED) simulation = null

        // A simulated drive never raises a reroute, even when it reports OFF_ROUTE.
        val offRoute = progress.state == DriveState.OFF_ROUTE && simulation == null
        // Rerouting is allowed when no reroute has run yet, or when the last one started at least
        // 10 s ago. It is never allowed while one is in flight.
        val reroutePending =
            offRoute &&
                this.routes != null &&
                !rerouting &&
                (lastRerouteAt?.let { now() - it >= REROUTE_COOLDOWN_MS } ?: true)

        // ── Hazard alerts: route-relative, so ignored off route -----------
        val onRoute = progress.state == DriveState.NAVIGATING
        val speed = fix.speed ?: 0.0
        // Speed in m/s is converted to whole km/h; for example, 25 m/s gives 90.
        val kmh = (3.6 * speed).roundToInt()
        val speedLimit = if (onRoute && warnLimits) SpeedLimits.at(limits, progress.progress) else null
        // The alert is stepped on every update, with a null limit off route. over marks the
        // display, and hard triggers the spoken alert.
        val (over, hard) = speedAlert.step(kmh, speedLimit, now())
        val watch = if (onRoute && warnCurves) curves?.watch(progress.distanceAlong, speed) else null
        val (cameraDistance, cameraStep) =
            if (onRoute && warnCameras) cameras?.step(progress.distanceAlong) ?: Pair(null, null) else Pair(null, null)
        // Off route this value holds the last on-route distance. placesAhead and the pruning of
        // stops in reroute rely on that.
        if (onRoute) lastAlong = progress.distanceAlong
        // The rest stop ahead, looked up only on route.
        val ahead = if (onRoute) Along.nextAhead(aheadPlaces, progress.distanceAlong, "RestStop") else null
        // Incidents ahead, only on route.
        val incidentsAhead = if (onRoute) Incidents.ahead(routedIncidents, progress.distanceAlong) else emptyList()

        // ── Junction lane analysis: which lane serves the turn ahead --------
        val next = progress.next
        var junction: JunctionCount? = null
        var junctionFresh = false
        var junctionAhead: JunctionAnalysis? = null
        if (onRoute && next != null) {
            // The junction state belongs to one maneuver index and is reset when the next maneuver
            // changes.
            if (jnKey != progress.nextIndex) {
                jnKey = progress.nextIndex
                jnItems = null
                jnBase = null
                jnAsked = false
            }
            if (progress.metersToNext <= Junctions.LOAD_METERS) {
                // jnBase is the route distance at which the driver first came within 1400 m of
                // this maneuver.
                if (jnBase == null) jnBase = progress.distanceAlong
                // Lane data is asked for once per maneuver, only for turns that have a side, and
                // not within 20 s of a failed fetch.
                if (jnItems == null && !jnAsked && Junctions.turnSide(next.type) != null &&
                    now() - jnFailedAt > 20_000L
                ) {
                    jnAsked = true
                    // The stretch runs from 60 m behind the driver to 200 m past the maneuver.
                    jnPoints = Junctions.stretch(s.route.line, progress.distanceAlong - 60.0, next.at + 200.0)
                    // This tells the shell to call fetchJunctions now; jnPoints holds the stretch
                    // to send.
                    junctionFresh = true
                }
                junctionAhead = jnItems?.let { Junctions.analyse(it, next.type, next.at, progress.distanceAlong, jnBase) }
                junction = Junctions.spoken(junctionAhead)
                // The spoken lane count is kept either way. The picture is shown only when the
                // analysis says so and the maneuver is within 600 m.
                junctionAhead = junctionAhead?.takeIf { it.show && progress.metersToNext <= Junctions.SHOW_METERS }
            }
        }
        // Only an incident not yet passed, at a distance of 0 m or more, is shown.
        val shownIncident = incidentsAhead.firstOrNull { it.distance >= 0.0 }
        val warn = Incidents.pickWarning(incidentsAhead, announcedIncidents)
        // Each incident is spoken once per route. prepareHazards clears this set when a route is
        // installed.
        warn?.let { announcedIncidents.add(it.incident.id) }
        // answeredIncidents is only ever added to, so an answered incident stays answered across
        // routes.
        val prompt = Incidents.pickPrompt(incidentsAhead, answeredIncidents, LatLon(fix.lat, fix.lon))

        // Spoken text: the pending route intro first, then the maneuver prompt and
        // the hazard alerts.
        val intro = pendingIntro
        val maneuverSpeech = voice?.say(progress, s.route, fix.speed, junction)
        // Speech uses voiceTranslator, while the on-screen text below uses translator.
        val speedSpeech = if (hard) voiceTranslator("speed.alert", mapOf("limit" to speedLimit!!)) else null
        val curveSpeech = watch?.let { curveSentence(it) }
        val cameraSpeech = cameraStep?.let { voiceTranslator("voice.camera", mapOf("distance" to spokenDistance(it.toDouble(), voiceTranslator))) }
        val incidentSpeech = warn?.let { voiceTranslator("incident.say", mapOf("kind" to voiceTranslator(Incidents.KIND_TEXT.getValue(it.incident.kind)))) }
        val announce = listOfNotNull(intro, maneuverSpeech, speedSpeech, curveSpeech, cameraSpeech, incidentSpeech).joinToString(" ")
        // The route intro is spoken with the first update only.
        pendingIntro = null

        val base = toUpdate(fix, progress, s.route, reroutePending, junction)
        return base.copy(
            limitKph = speedLimit,
            overLimit = over,
            curveText = watch?.let { w ->
                val dir = translator(w.curve.key)
                val then = w.then?.let {
                    val d = translator("curve.next.${it.side}")
                    " · " + translator("curve.then", mapOf("side" to d))
                }.orEmpty()
                dir + then
            },
            curveMeters = watch?.let { it.distance.roundToInt() },
            curveAdvisoryKmh = watch?.curve?.advisoryKmh,
            curveLevel = watch?.level,
            cameraMeters = cameraDistance?.takeIf { it <= 1000 },
            nextRestName = ahead?.place?.name,
            nextRestMeters = ahead?.meters,
            incidentText = shownIncident?.let {
                translator(
                    "incident.ahead",
                    mapOf(
                        "kind" to translator(Incidents.KIND_TEXT.getValue(it.incident.kind)),
                        "distance" to formatDistance(it.distance, translator),
                    ),
                )
            },
            incidentKind = shownIncident?.incident?.kind,
            incidentMeters = shownIncident?.distance?.roundToInt(),
            promptIncidentId = prompt?.incident?.id,
            promptText = prompt?.let { p -> translator("incident.still", mapOf("kind" to translator(Incidents.KIND_TEXT.getValue(p.incident.kind)))) },
            junctionsWanted = junctionFresh,
            junctionSide = junctionAhead?.side,
            junctionLadder = junctionAhead?.ladder?.map { "${it.n}|${it.state}|${if (it.signal) 1 else 0}" },
            speak = announce.ifEmpty { null },
        )
    }

    /** Replace the speed-limit sequence (normalised here). */
    fun setSpeedLimits(segments: List<LimitSegment>) {
        limits = SpeedLimits.clean(segments)
    }

    /**
     * Install speed-camera locations; their along-route distances are recomputed
     * for the active route on the spot.
     */
    fun setCameras(points: List<LatLon>) {
        cameraPoints = points
        // With no active route the watcher is cleared; the points are kept until the next start
        // empties them.
        cameras = route?.let { CameraWatcher(Cameras.along(it.line, points)) }
    }

    /** Parse an incidents reply and recompute the incidents on the active route. */
    fun setIncidents(json: String): List<Incident> {
        incidents = Incidents.parse(json)
        routedIncidents = Incidents.onRoute(route?.line, incidents)
        return incidents
    }

    /** Places of [category] near a point, from the pack. */
    fun nearby(
        category: String,
        near: LatLon,
        limit: Int = 10,
        radiusKm: Double = 30.0,
    ): List<PlaceHit> = placePack.nearby(category, near, language, limit, radiusKm)

    /** Text search of the pack, ranked by nearness to [near]. */
    fun searchPlaces(
        text: String,
        near: LatLon?,
        limit: Int = 8,
    ): List<PlaceHit> = placePack.search(text, near, language, limit)

    /** Speed limits for the route's line from the phone router, or null when there
     *  is no router or it fails. */
    private fun phoneLimits(r: PreparedRoute): List<LimitSegment>? {
        val router = phoneRouter ?: return null
        return try {
            parseTraceLimits(router.traceAttributes(traceLimitsRequest(r.line.points)))
        } catch (_: Exception) {
            null
        }
    }

    /** Speed cameras from the place pack inside the route's bounding box (padded by
     *  0.01°), or null when the pack covers no point of the route. */
    private fun camerasFromPack(r: PreparedRoute): List<LatLon>? {
        val points = r.line.points
        // Null rather than an empty list tells fetchRouteFacts that the pack had nothing to say.
        // The 0.01° padding is about 1.1 km of latitude.
        if (points.none { placePack.covers(it) }) return null
        val minLat = points.minOf { it.lat } - 0.01
        val maxLat = points.maxOf { it.lat } + 0.01
        val minLon = points.minOf { it.lon } - 0.01
        val maxLon = points.maxOf { it.lon } + 0.01
        // Only SpeedCamera places inside the padded box are returned.
        return placePack.all("SpeedCamera").filter { it.lat in minLat..maxLat && it.lon in minLon..maxLon }
    }

    private fun curveSentence(w: CurveWatch): String? {
        val say = w.say ?: return null
        if (say == "slow") return voiceTranslator("voice.curve.slow")
        val curve = voiceTranslator(w.curve.key)
        val thenPart = w.then?.let {
            voiceTranslator("voice.curve.then", mapOf("curve" to curve, "next" to voiceTranslator("curve.next.${it.side}")))
        } ?: curve
        // "Slow to" is added only when the driver exceeds the advisory speed by more than 3 km/h.
        // With an advisory of 50, driving at 54 adds it and driving at 53 does not.
        return if (w.kmh > w.curve.advisoryKmh + 3) {
            voiceTranslator("voice.curve.slowto", mapOf("curve" to thenPart, "speed" to w.curve.advisoryKmh))
        } else {
            thenPart
        }
    }

    /** Build the display update for a fix and its guidance picture. */
    private fun toUpdate(
        fix: Fix,
        p: GuidancePicture,
        r: PreparedRoute,
        reroutePending: Boolean = false,
        junction: JunctionCount? = null,
    ): DriveUpdate {
        val arrived = p.state == DriveState.ARRIVED
        val next = p.next
        // When a spoken lane count is present, no lane picture is built.
        val approaching = !arrived && next != null && p.state == DriveState.NAVIGATING && junction == null
        val junctionPiece =
            if (approaching && p.metersToNext <= JunctionView.pictureMeters(fix.speed)) {
                JunctionView.picture(next!!.type, next.lanes)
            } else {
                null
            }
        val sign = if (arrived || next == null) Triple(null, null, null) else JunctionView.signLines(next.sign)
        val instruction =
            when {
                arrived -> {
                    null
                }

                next != null -> {
                    describe(next.toInput(junction), translator)
                }

                else -> {
                    describe(InstructionInput(4), translator)
                }
            }
        return DriveUpdate(
            lat = fix.lat,
            lon = fix.lon,
            heading = fix.heading,
            speedKmh = (fix.speed ?: 0.0) * 3.6,
            state =
                when (p.state) {
                    DriveState.NAVIGATING -> "navigating"
                    DriveState.OFF_ROUTE -> "offroute"
                    DriveState.ARRIVED -> "arrived"
                },
            remainingMeters = p.remainingMeters,
            remainingSeconds = p.remainingSeconds,
            metersToNext = p.metersToNext,
            nextType = next?.type,
            nextStreet = next?.streetNames?.joinToString(" / ") ?: "",
            progress = p.progress,
            rerouteWanted = reroutePending,
            weakSignal = (fix.accuracy ?: 0.0) > WEAK_SIGNAL_METERS,
            nextText = instruction?.text ?: translator("arrived"),
            nextIcon = instruction?.icon?.id ?: "destination",
            toNextText = if (arrived) "" else formatDistance(p.metersToNext, translator),
            timeText = formatDuration(p.remainingSeconds, translator),
            distanceText = formatDistance(p.remainingMeters, translator),
            nextExit = if (arrived || next == null) null else next.roundaboutExit,
            exitNumber = sign.first,
            exitRoad = sign.second,
            exitToward = sign.third,
            lanes = if (!arrived && next != null && p.metersToNext <= JunctionView.LANES_METERS) JunctionView.strip(next.lanes) else null,
            pictureKind = junctionPiece?.kind,
            pictureSide = junctionPiece?.side,
            pictureLanes = junctionPiece?.lanes?.map { "${if (it.branch) 1 else 0}|${if (it.take) 1 else 0}" },
            camPath =
                fix.heading?.let { heading ->
                    // The camera path is only drawn on the approach to the next maneuver.
                    val nearManeuver = !arrived && next != null && p.state == DriveState.NAVIGATING && p.metersToNext <= 380.0
                    if (nearManeuver) CamView.path(r.line, p.distanceAlong, p.metersToNext, LatLon(fix.lat, fix.lon), heading) else null
                },
        )
    }

    /** Speed limits and cameras for a route, and where each came from
     *  (`"service"`, `"phone"` or `"none"`). */
    class RouteFacts(
        internal val route: PreparedRoute?,
        val limits: List<LimitSegment>,
        val cameras: List<LatLon>,
        val limitsFrom: String,
        val camerasFrom: String,
    )

    /** Install lane data fetched by [fetchJunctions], unless the junction has changed
     *  since it was asked for; a failed fetch is retried after a pause. */
    fun applyJunctions(found: Pair<Int?, String?>) {
        /**
         * An answer for a junction other than the current next maneuver is stale and is dropped.
         */
        if (found.first != jnKey) return
        val r = route ?: return
        val body = found.second
        if (body == null) {
            // A failed fetch records the time and clears jnAsked. update asks again only after 20
            // s have passed since this failure.
            jnFailedAt = now()
            jnAsked = false
            return
        }
        jnItems = Junctions.locate(Junctions.read(body), r.line)
    }

    /** Install fetched route facts when they belong to the active route, and return
     *  a short summary of what was installed. */
    fun applyRouteFacts(facts: RouteFacts): String {
        // The identity check drops facts fetched for a route that start or reroute has since
        // replaced. A null route means no route was active when they were fetched.
        if (facts.route == null || route !== facts.route) return "route changed"
        setSpeedLimits(facts.limits)
        setCameras(facts.cameras)
        return "${limits.size} limits (${facts.limitsFrom}), ${cameraCount()} cameras on the route (${facts.camerasFrom})"
    }

    private fun cameraCount(): Int {
        val r = route ?: return 0
        return Cameras.along(r.line, cameraPoints).size
    }

    /** Cameras along the active route (empty when there is none). */
    fun camerasOnRoute(): List<RouteCamera> {
        val r = route ?: return emptyList()
        return Cameras.along(r.line, cameraPoints)
    }

    /** Fetch the service settings and adopt their emergency numbers.
     *
     *  Throws RouteUnavailable when no service is configured.
     */
    suspend fun loadServiceSettings(): ServiceSettings {
        val url = serviceUrl ?: throw RouteUnavailable("route.unavailable", "no route service configured")
        val settings = fetchServiceSettings(url)
        settings.emergency?.let { emergency = it }
        return settings
    }

    /** Emergency service numbers for a position. */
    fun emergencyGroups(
        lat: Double?,
        lon: Double?,
    ): List<EmergencyGroup> = Emergency.groups(emergency, lat, lon)

    /** The service's traffic feed; null when no service is configured. */
    suspend fun loadTrafficFeed(): TrafficFeed? {
        val url = serviceUrl ?: return null
        return fetchTrafficFeed(url, serviceToken)
    }

    /** Don't ask about this incident again. */
    fun markAnswered(id: String) {
        answeredIncidents.add(id)
    }

    /** Ask the service for the lane data of the stretch before the next junction;
     *  the answer is paired with the junction it was asked for. */
    suspend fun fetchJunctions(): Pair<Int?, String?> {
        val key = jnKey
        // Returning the key with a null body makes applyJunctions treat the call as failed and
        // back off for 20 s.
        val url = serviceUrl ?: return key to null
        if (jnPoints.size < 2) return key to null
        return key to fetchJunctionsRemote(url, serviceToken, jnPoints)
    }

    suspend fun loadRouteFacts(): String = applyRouteFacts(fetchRouteFacts())

    /** Fetch the active route's speed limits and cameras without touching the drive.
     *  Limits come from the service, else the phone router; cameras from the
     *  service, else the place pack. */
    suspend fun fetchRouteFacts(): RouteFacts {
        val r = route
        val points = routePoints()
        // With fewer than two route points nothing is fetched, and both sources report "none".
        if (r == null || points.size < 2) {
            return RouteFacts(r, emptyList(), emptyList(), "none", "none")
        }
        val svc = serviceUrl
        // The phone router is tried only when the service yields no limits.
        val limitsOnline = if (svc == null) null else fetchSpeedLimits(svc, serviceToken, points)
        val limits = limitsOnline ?: phoneLimits(r)

        // Cameras are asked for along a thinner line of at most 400 points, while limits use up to
        // 1500.
        val svcCams = if (svc == null) null else fetchCameras(svc, serviceToken, routePoints(400))
        val cams = svcCams ?: camerasFromPack(r)
        return RouteFacts(
            route = r,
            limits = limits ?: emptyList(),
            cameras = cams ?: emptyList(),
            limitsFrom = when {
                limitsOnline != null -> "service"
                limits != null -> "phone"
                else -> "none"
            },
            camerasFrom = when {
                svcCams != null -> "service"
                // Cameras from the place pack are reported as "phone".
                cams != null -> "phone"
                else -> "none"
            },
        )
    }

    fun placesAhead(category: String): List<Ahead> = Along.allAhead(aheadPlaces, lastAlong, category)

    /** Use the given route source directly. */
    fun useRouteSource(source: RouteSource) {
        // This source stays in use only until configureService, usePhoneRouter or setOnPhoneMode
        // rebuilds routes.
        routes = source
    }

    /** The maneuver list of a route reply, for a list view. */
    fun steps(routeJson: String): List<StepLine> {
        val r = prepareRoute(parseRouteReply(routeJson))
        val pts = r.line.points
        return r.maneuvers.mapIndexed { i, m ->
            val instruction = describe(m.toInput(), translator)
            // A step is placed at its begin point, else at the last point of the line, else at
            // 0,0.
            val at = pts.getOrNull(m.beginIndex) ?: pts.lastOrNull() ?: LatLon(0.0, 0.0)
            StepLine(
                text = instruction.text,
                icon = instruction.icon.id,
                distanceText = if (i == 0) "" else formatDistance(r.maneuvers[i - 1].meters, translator),
                at = m.at,
                lat = at.lat,
                lon = at.lon,
                exit = m.roundaboutExit,
            )
        }
    }

    /** The active route's line, thinned to at most [max] evenly spaced points. */
    fun routePoints(max: Int = 1500): List<LatLon> {
        val pts = route?.line?.points ?: return emptyList()
        // The index is computed in Long so the product cannot overflow Int. The first and last
        // points are always kept. For example, with 10 points and max 4 the indices are 0, 3, 6
        // and 9.
        return if (pts.size <= max) pts else (0 until max).map { pts[(it.toLong() * (pts.size - 1) / (max - 1)).toInt()] }
    }

    /** Plan a new route from the last fix to the active route's destination, keeping
     *  the stops still ahead. */
    suspend fun reroute(): RerouteOutcome {
        val rs = this.routes ?: return RerouteOutcome(null, "route.unavailable")
        val fix = lastFix?.copy(heading = lastHeading) ?: return RerouteOutcome(null, null)
        // The destination is the last point of the active route.
        val target = route?.line?.points?.lastOrNull() ?: return RerouteOutcome(null, null)
        // The flag is set before suspending so that updates raise no second reroute meanwhile. The
        // 10 s gap counts from the start, even when the request fails.
        rerouting = true
        lastRerouteAt = now()
        return try {
            // Stops already passed are dropped; the ones still ahead are kept.
            val remaining = Stops.stillAhead(routeOptions.via, route?.line, lastAlong, LatLon(fix.lat, fix.lon))
            routeOptions = routeOptions.copy(via = remaining)
            val result = findNewRoute(rs, fix, target, routeProfile, routeOptions)
            // If stop ran while the request was suspended, the new route is discarded.
            if (session == null) return RerouteOutcome(null, null)
            val fresh = prepareRoute(result.reply)
            route = fresh
            session = NavSession(fresh)
            // No intro is queued on a reroute, so none is spoken.
            voice = VoicePlanner(voiceTranslator)
            prepareHazards(fresh)
            // Keep simulating on the new geometry at the same speed.
            simulation?.let { old -> simulation = SimulatedDrive(fresh, old.speedMps * 3.6) }
            RerouteOutcome(result.json, null)
        } catch (e: RouteUnavailable) {
            RerouteOutcome(null, e.code)
        } finally {
            // The flag is cleared on every path, including a thrown RouteUnavailable.
            rerouting = false
        }
    }

    companion object {
        /** Horizontal accuracy in metres above which a fix is flagged as a weak signal. */
        const val WEAK_SIGNAL_METERS = 50.0

        /** Languages the guidance can be shown and spoken in. */
        val languages: List<String> get() = LANGUAGES

        /** Place kinds offered along the route. */
        val AHEAD_KINDS = listOf("RestStop", "Fuel", "EvCharger")
    }
}
