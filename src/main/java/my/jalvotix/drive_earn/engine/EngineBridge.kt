/*
 * Handles the screen's calls that arrive through EngineHostApi, passing most of them to the engine
 * held by DriveHub and some to helpers such as Speaker, PackInstaller, RoutingPack and
 * LocationSource. Construction registers the object both as the host handler and as a DriveHub
 * listener. Engine callbacks go back through EngineEvents, and each one is sent by tell, which
 * launches it on a main-thread scope and logs any failure. A permission request suspends on one
 * stored continuation until onPermissionResult receives the matching request code. Coordinates
 * cross the boundary as flat lists of alternating latitude and longitude, and dispose undoes the
 * registrations and cancels the scope.
 */
package my.jalvotix.drive_earn.engine

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import my.jalvotix.shared.DriveUpdate
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.net.RouteOptions
import my.jalvotix.shared.net.RouteUnavailable
import my.jalvotix.shared.net.resolveAddress
import my.jalvotix.shared.places.Emergency
import my.jalvotix.shared.places.PlaceHit

/**
 * Bridges the screen's host API to the shared drive engine and sends the
 * engine's events back to the screen.
 */
class EngineBridge(
    private val activity: Activity,
    private val messenger: BinaryMessenger,
) : EngineHostApi, DriveHub.Listener {

    /**
     * Read once at construction, so every later call in this class goes to this one reference.
     */
    private val engine = DriveHub.engine
    private val events = EngineEvents(messenger)
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings, such as the coroutines
     * launched in configureService. Main dispatcher keeps permission state and event sends on the
     * main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Uses the activity context and serves the one-shot fixes in currentPosition. Continuous
     * updates use the separate watcher.
     */
    private val location = LocationSource(activity)
    /**
     * Null until the first watchPosition(true). After that it is kept and reused, and stop() is
     * called on it when watching is switched off.
     */
    private var watcher: LocationSource? = null

    /**
     * Holds the one outstanding permission request. permissionRequest is the code that
     * onPermissionResult must match before it resumes the request. Both are replaced by each call
     * to ask, and the code starts at 0.
     */
    private var permissionWaiter: CancellableContinuation<Boolean>? = null
    private var permissionRequest = 0

    init {
        // Makes this object the handler for screen calls on this messenger. dispose passes null
        // here to unregister it.
        EngineHostApi.setUp(messenger, this)
        // Subscribes to onRoute, onUpdate, onEnd and onProblem until dispose removes the listener.
        DriveHub.add(this)
    }

    private companion object {
        /**
         * Request codes passed to requestPermissions and compared again in onPermissionResult.
         */
        const val LOCATION_REQUEST = 4101
        const val NOTIFICATION_REQUEST = 4102
        /**
         * Preference file that configureService writes and packUrl reads.
         */
        const val PREFS = "navservice"
        // Preference keys for on-phone routing.
        const val KEY_MODE = "onPhoneRouting.mode"
        /**
         * Missing values fall back to "mid" when they are read, both in configureService and in
         * applyOnPhone.
         */
        const val KEY_TIER = "onPhoneRouting.minTier"
        /**
         * Holds the pack address resolved from the service offer. packUrl reads it back for
         * packStatus.
         */
        const val KEY_PACK = "onPhoneRouting.pack"

    }

    /**
     * True only when the active network has internet capability and the system has validated it. A
     * missing service, network or capability set gives false.
     */
    override fun isOnline(): Boolean {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Cancelling the waiter makes a suspended ask throw CancellationException. The scope is
     * cancelled last, so coroutines already queued by tell are dropped and nothing reaches the
     * screen afterwards.
     */
    fun dispose() {
        watcher?.stop()
        DriveHub.remove(this)
        permissionWaiter?.cancel()
        EngineHostApi.setUp(messenger, null)
        scope.cancel()
    }

    // A screen that is gone can't take a message; that is not an error,
    // so log it and move on.
    private fun tell(effect: suspend () -> Unit) {
        // Each message runs in its own coroutine, so a failing one does not stop the others.
        scope.launch {
            try {
                effect()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope still ends the coroutine instead of being
                // logged as a failed message.
                throw e
            } catch (e: Throwable) {
                Log.w("EngineBridge", "the screen did not take a message: ${e.message}")
            }
        }
    }

    // ---------------- engine, called from the screen ----------------

    override fun setLanguage(requested: String?, phoneLanguages: List<String>): String {
        // Speaker is started after the language is set. The returned value is the engine's
        // resolved language, which may differ from the requested one.
        engine.setLanguage(requested, phoneLanguages)
        Speaker.start(activity, engine)
        return engine.language
    }

    /**
     * Makes one engine lookup per key. Duplicate keys collapse into one map entry.
     */
    override fun texts(keys: List<String>): Map<String, String> =
        keys.associateWith { engine.text(it) }

    /**
     * Call order matters: the service is configured first, then the phone router is built from the
     * installed pack, then traffic updates start. After that the saved on-phone settings apply at
     * once, defaulting to "off" and "mid", before the service answers.
     */
    override fun configureService(baseUrl: String, token: String) {
        engine.configureService(baseUrl, token)
        engine.usePhoneRouter(RoutingPack.router(activity))
        TrafficUpdater.start(activity, engine)
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        applyOnPhone(prefs.getString(KEY_MODE, "off"), prefs.getString(KEY_TIER, "mid"))
        // Load the saved places first; the service may send fresher ones below.
        scope.launch { PlaceStore.loadKept(activity, engine) }
        // Runs alongside loadKept on the same scope, so the service settings may arrive before or
        // after the kept places.
        scope.launch {
            val settings = try {
                engine.loadServiceSettings()
            } catch (e: RouteUnavailable) {
                // Without the service the saved settings stay as they are.
                return@launch
            }
            // The refresh is launched as a child, so it runs next to the preference update below.
            // It starts only when the service sent places.
            settings.places?.let { places ->
                launch {
                    PlaceStore.refresh(activity, engine, baseUrl, places)
                }
            }
            // A null offer gives a null address. Writing null through putString removes the stored
            // pack key.
            val address = settings.pack?.let { offer ->
                resolveAddress(baseUrl, offer)
            }
            prefs.edit()
                .putString(KEY_MODE, settings.onPhoneMode)
                .putString(KEY_TIER, settings.minTier)
                .putString(KEY_PACK, address)
                .apply()
            // Applied a second time with the service values, so they replace the saved ones
            // applied earlier in configureService.
            applyOnPhone(settings.onPhoneMode, settings.minTier)
        }
    }

    // On-phone routing is switched off when the phone is below the required tier.
    private fun applyOnPhone(mode: String?, minTier: String?) {
        // A null minTier is treated as "mid", the same default used for the saved preference. When
        // the tier check passes, mode is passed through unchanged, even if it is null.
        engine.setOnPhoneMode(
            if (!RoutingPack.allowed(RoutingPack.tier(activity), minTier ?: "mid")) "off" else mode,
        )
    }

    override suspend fun requestNotificationPermission(): Boolean {
        // Before Android 13 there is no runtime notification permission, so the answer is true
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        if (granted(Manifest.permission.POST_NOTIFICATIONS)) return true
        // The result comes from checking the permission again after the dialog closes, not from
        // the result callback.
        return ask(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_REQUEST) {
            granted(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override suspend fun requestLocationPermission(): Boolean {
        // Either fine or coarse location is enough for hasLocation. Both are requested so that
        // either grant counts.
        if (hasLocation()) return true
        return ask(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            LOCATION_REQUEST,
        ) { hasLocation() }
    }

    private suspend fun ask(
        perms: Array<String>,
        request: Int,
        check: () -> Boolean,
    ): Boolean {
        // onPermissionResult always resumes this with true and the value is ignored. The check()
        // below decides the answer, and cancellation propagates out of ask as an exception.
        suspendCancellableCoroutine<Boolean> { cont ->
            permissionWaiter = cont
            permissionRequest = request
            ActivityCompat.requestPermissions(activity, perms, request)
        }
        return check()
    }

    // Resumes the permission request that is waiting for this result.
    fun onPermissionResult(requestCode: Int) {
        // Results with any other code leave the waiter in place.
        if (requestCode != permissionRequest) return
        val waiter = permissionWaiter ?: return
        permissionWaiter = null
        // Only a continuation that is still active is resumed. One already cancelled, for example
        // by dispose, is just dropped.
        if (waiter.isActive) {
            waiter.resume(true)
        }
    }

    private fun granted(perm: String) =
        ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED

    override suspend fun currentPosition(timeoutMs: Long): Position? {
        if (!hasLocation()) return null
        // A null fix from the location source becomes a null position. Accuracy is widened from
        // Float to Double.
        val loc = location.current(timeoutMs) ?: return null
        return Position(loc.latitude, loc.longitude, loc.accuracy.toDouble())
    }

    override fun watchPosition(on: Boolean) {
        // Switching off, or losing the permission, stops any existing watcher and reports nothing.
        if (!on || !hasLocation()) {
            watcher?.stop()
            return
        }
        // Created once with the application context and reused on later calls.
        val w = watcher ?: LocationSource(activity.applicationContext).also { watcher = it }
        w.start { fix ->
            tell {
                // Speed is multiplied by 3.6, so 10 m/s is sent as 36 km/h. Heading is sent only
                // above 0.8, so at 0.5 it is null. Missing accuracy or speed count as 0.0.
                events.onPosition(
                    Position(fix.lat, fix.lon, fix.accuracy ?: 0.0),
                    fix.heading?.takeIf { (fix.speed ?: 0.0) > 0.8 },
                    (fix.speed ?: 0.0) * 3.6,
                )
            }
        }
    }

    /**
     * True only in FREE mode; simulation and guided drives give false.
     */
    override fun freeRunning(): Boolean = DriveHub.mode == DriveHub.Mode.FREE

    override suspend fun routeTo(
        fromLat: Double, fromLon: Double, toLat: Double, toLon: Double,
        prefs: RoutePrefs, alternatives: Long, via: List<Double>,
    ): String = try {
        // alternatives is narrowed from Long to Int, and via is turned into points in pairs.
        engine.routeTo(
            LatLon(fromLat, fromLon), LatLon(toLat, toLon), prefs.profile,
            RouteOptions(
                prefs.avoidTolls,
                prefs.avoidHighways,
                alternatives.toInt(),
                points(via),
                prefs.trunkRoadsOnly,
                prefs.backRoads,
                prefs.goal,
                prefs.vehicleClass,
            ),
        )
    } catch (e: RouteUnavailable) {
        // The screen receives the engine's own code for the failure, not a fixed key.
        throw FlutterError(e.code, e.message, null)
    }

    /**
     * The route's stops with one more at [lat], [lon], flattened; null when
     * the engine can't add it.
     */
    override fun withStop(
        routeJson: String, stops: List<Double>, lat: Double, lon: Double,
    ): List<Double>? =
        try {
            // Both a null result from the engine and an IllegalArgumentException give null.
            engine.withStop(routeJson, points(stops), LatLon(lat, lon))?.let(::flat)
        } catch (e: IllegalArgumentException) {
            null
        }

    override fun stopSearchPoints(routeJson: String, along: Double): List<Double> =
        try {
            // An unreadable route gives an empty list instead of an error.
            flat(engine.stopSearchPoints(routeJson, along))
        } catch (e: IllegalArgumentException) {
            emptyList()
        }

    override fun rankStops(
        routeJson: String,
        along: Double,
        hits: List<LocalPlace>,
        speedKmh: Double,
    ): List<StopOffer> =
        try {
            // Each place becomes a PlaceHit with an empty third field, and meters are truncated to
            // Int; null meters stay null. Distances and seconds come back truncated to Long.
            engine.rankStops(
                routeJson,
                along,
                hits.map { place ->
                    PlaceHit(place.name, place.subtitle, "", place.lat, place.lon,
                        place.meters?.toInt())
                },
                speedKmh,
            ).map { stop ->
                StopOffer(
                    stop.hit.name, stop.hit.subtitle, stop.hit.lat, stop.hit.lon,
                    stop.aheadM.toLong(), stop.offsetM.toLong(), stop.extraSeconds.toLong(),
                    stop.onRoute, stop.recommended,
                )
            }
        } catch (e: IllegalArgumentException) {
            emptyList()
        }

    override suspend fun rerouteWithStops(via: List<Double>): String {
        // The stops must be set before rerouteNow, which routes using the engine's current stops.
        engine.setStops(points(via))
        return DriveHub.rerouteNow()
    }

    /**
     * Pairs the flat list, so [1.0, 2.0, 3.0] gives one point (1.0, 2.0) and the trailing odd
     * value is dropped.
     */
    private fun points(flat: List<Double>): List<LatLon> =
        flat.chunked(2).filter { it.size == 2 }.map { LatLon(it[0], it[1]) }

    /**
     * The inverse of points: each point adds its latitude and then its longitude.
     */
    private fun flat(points: List<LatLon>): List<Double> =
        points.flatMap { listOf(it.lat, it.lon) }

    override fun startDrive(routeJson: String) {
        // Without location permission no drive starts and the screen gets the error key instead.
        if (!hasLocation()) {
            tell { events.onEngineError("app.gps.denied") }
            return
        }
        try {
            // DriveService starts only after DriveHub accepts the route. A route it rejects starts
            // nothing.
            DriveHub.startDrive(activity, routeJson)
        } catch (e: IllegalArgumentException) {
            tell { events.onEngineError("route.failed") }
            return
        }
        DriveService.start(activity)
    }

    override fun startSimulation(routeJson: String, speedKmh: Double) {
        try {
            // Unlike startDrive, there is no location check and DriveService is not started.
            DriveHub.startSimulation(routeJson, speedKmh)
        } catch (e: IllegalArgumentException) {
            tell { events.onEngineError("route.failed") }
        }
    }

    override fun startFree() {
        if (!hasLocation()) {
            tell { events.onEngineError("app.gps.denied") }
            return
        }
        // Same permission rule as startDrive. The service starts after the free drive begins.
        DriveHub.startFree(activity)
        DriveService.start(activity)
    }

    override fun setSimulationSpeed(speedKmh: Double) = engine.setSimulationSpeed(speedKmh)

    override fun setVoiceOn(on: Boolean) = Speaker.setOn(activity, on)

    override fun setVoiceChoice(language: String?) = Speaker.setChoice(activity, language)

    override fun testVoice() = Speaker.sayAnyway(engine.voiceSample())

    override fun voiceLanguages(): List<String> = Speaker.available()

    override fun voiceState(): VoiceState = VoiceState(
        Speaker.on,
        Speaker.spoken,
        Speaker.standIn,
        Speaker.choice,
    )

    override fun openVoiceSettings() {
        // Opens the text-to-speech settings. If that screen cannot be opened, the general settings
        // screen is used instead.
        val intent = Intent("com.android.settings.TTS_SETTINGS")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            activity.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Checks only the not-metered capability of the active network, with the same false results
     * for missing pieces as isOnline.
     */
    override fun onUnmeteredNetwork(): Boolean {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * Null when there is no route or when nothing is running. The last update is included only if
     * one exists.
     */
    override fun runningDrive(): RunningDrive? {
        val route = DriveHub.routeJson ?: return null
        if (DriveHub.mode == DriveHub.Mode.NONE) return null
        return RunningDrive(
            route,
            DriveHub.mode == DriveHub.Mode.SIMULATION,
            DriveHub.last?.let(::toMessage),
        )
    }

    override fun stop() = DriveHub.stop()

    /**
     * Starting the download runs on the IO dispatcher, and the installer's result, possibly null,
     * is returned as is.
     */
    override suspend fun startPackDownload(allowMobileData: Boolean): String? =
        withContext(Dispatchers.IO) {
            PackInstaller.start(activity, allowMobileData, engine.text("app.pack.title"))
        }

    override suspend fun packStatus(refresh: Boolean): PackStatus {
        // Off the main thread.
        return withContext(Dispatchers.IO) {
            // Refreshes the offer from the stored pack address, which may be null.
            if (refresh) {
                PackInstaller.refreshOffer(packUrl())
            }
            // Reload the phone router when the installed pack changed or the
            // router no longer matches it.
            val installed = RoutingPack.installedVersion(activity)
            val status = PackInstaller.status(activity)
            // Example: the status shows an installed version but the engine has no phone router,
            // so the router is rebuilt. It is also rebuilt when the two version readings differ.
            if (status.installedVersion != installed ||
                (status.installedVersion != null) != engine.hasPhoneRouter
            ) {
                engine.usePhoneRouter(RoutingPack.router(activity))
            }
            PackStatus(
                status.state,
                status.doneBytes,
                status.downloadBytes,
                status.unpackedBytes,
                status.sizeOnPhone,
                status.installedVersion,
                status.offeredVersion,
                status.updateAvailable,
                status.allowMobileData,
                status.problemKey,
            )
        }
    }

    override fun cancelPackDownload() {
        PackInstaller.cancel(activity)
    }

    override fun deletePack() {
        PackInstaller.delete(activity)
        // The router is cleared after deletion so the engine no longer routes on the phone.
        engine.usePhoneRouter(null)
    }

    private fun packUrl(): String? =
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PACK, null)

    override fun onProblem(key: String) {
        // DriveHub problems reach the screen as error keys through tell.
        tell { events.onEngineError(key) }
    }

    /**
     * Produces one row per call, with each row carrying its group's name.
     */
    override fun emergencyCalls(lat: Double?, lon: Double?): List<CallRow> =
        engine.emergencyGroups(lat, lon).flatMap { group ->
            group.calls.map { call ->
                CallRow(call.key, call.textKey, call.number, group.name)
            }
        }

    override fun emergencyRadiusKm(): Double = engine.emergency.radiusKm

    override fun dial(number: String) {
        // Numbers that cleanNumber rejects do nothing. ACTION_DIAL opens the dialer with the
        // number and does not place the call.
        val clean = Emergency.cleanNumber(number) ?: return
        activity.startActivity(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clean")),
        )
    }

    /**
     * A position is passed only when both coordinates are present. limit is narrowed to Int.
     */
    override fun searchPlaces(
        text: String, lat: Double?, lon: Double?, limit: Long,
    ): List<LocalPlace> =
        engine.searchPlaces(
            text,
            if (lat != null && lon != null) LatLon(lat, lon) else null,
            limit.toInt(),
        ).map { LocalPlace(it.name, it.subtitle, it.lat, it.lon, it.distanceMeters?.toDouble()) }


    override fun conditions(json: String): Conditions? {
        val card = engine.conditions(json) ?: return null
        val weather = card.weather
        val air = card.air
        // Details list weather first, then air. Place prefers air. Sources are distinct keys,
        // followed by air credits, which are not deduplicated.
        return Conditions(
            weather?.condition,
            weather?.temp,
            weather?.conditionText,
            (weather?.details.orEmpty()) + (air?.details.orEmpty()),
            air?.place ?: weather?.place,
            air?.band,
            air?.label,
            air?.aqiText,
            listOfNotNull(weather?.sourceKey, air?.sourceKey).distinct() + air?.credits.orEmpty(),
            card.warnings.map {
                // Fields are joined with |, so a | inside a title or text becomes /.
                "${it.title.replace('|', '/')}|${it.until}|${it.text.replace('|', '/')}|${it.to}"
            },
        )
    }

    override fun nearbyPlaces(
        category: String, lat: Double, lon: Double, limit: Long, radiusKm: Double,
    ): List<LocalPlace> =
        engine.nearby(category, LatLon(lat, lon), limit.toInt(), radiusKm)
            .map { LocalPlace(it.name, it.subtitle, it.lat, it.lon, it.distanceMeters?.toDouble()) }

    override fun placesAhead(category: String): List<AheadPlace> =
        engine.placesAhead(category).map {
            AheadPlace(it.place.name, it.place.category, it.meters.toLong(), it.place.lat, it.place.lon)
        }

    /**
     * Creates the folder on every call if it is missing and returns its absolute path.
     */
    override fun offlineMapDir(): String =
        File(activity.filesDir, "offline-map").apply { mkdirs() }.absolutePath

    override fun distanceAlong(): Double = engine.distanceAlong

    override fun setWarnings(limits: Boolean, curves: Boolean, cameras: Boolean) =
        engine.setWarnings(limits, curves, cameras)

    /**
     * Flattened into latitude and longitude pairs, the same layout that points reads.
     */
    override fun camerasOnRoute(): List<Double> =
        engine.camerasOnRoute().flatMap { listOf(it.lat, it.lon) }

    override fun markAnswered(id: String) = engine.markAnswered(id)

    override fun setIncidents(json: String): List<IncidentItem> =
        engine.setIncidents(json).map {
            IncidentItem(
                it.id,
                it.kind,
                it.lat,
                it.lon,
                it.state,
                it.mine,
            )
        }

    override fun steps(routeJson: String): List<StepItem> =
        try {
            engine.steps(routeJson).map {
                // The optional exit number is widened to Long; null stays null.
                StepItem(it.text, it.icon, it.distanceText, it.at, it.lat, it.lon, it.exit?.toLong())
            }
        } catch (e: IllegalArgumentException) {
            // Unreadable routes reach the screen under the fixed "route.failed" code.
            throw FlutterError("route.failed", e.message, null)
        }

    private fun hasLocation(): Boolean =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    override fun preview(routeJson: String): GuidanceUpdate =
        try {
            // Same "route.failed" error as steps when the route can't be read.
            toMessage(engine.preview(routeJson))
        } catch (e: IllegalArgumentException) {
            throw FlutterError("route.failed", e.message, null)
        }

    override fun onRoute(routeJson: String) {
        tell { events.onRouteChanged(routeJson) }
    }

    override fun onUpdate(update: DriveUpdate) {
        tell { events.onGuidance(toMessage(update)) }
    }

    /**
     * onEnd can arrive while another mode is still running. In that case the screen is not told.
     */
    override fun onEnd() {
        // Tell the screen only once nothing is running any more.
        if (DriveHub.mode == DriveHub.Mode.NONE) tell { events.onDriveEnded() }
    }

    /**
     * Copies each field of the engine update. Nullable Int fields are widened to Long and the rest
     * are passed unchanged.
     */
    private fun toMessage(u: DriveUpdate) = GuidanceUpdate(
        lat = u.lat,
        lon = u.lon,
        heading = u.heading,
        speedKmh = u.speedKmh,
        state = u.state,
        remainingMeters = u.remainingMeters,
        remainingSeconds = u.remainingSeconds,
        metersToNext = u.metersToNext,
        nextType = u.nextType?.toLong(),
        nextStreet = u.nextStreet,
        progress = u.progress,
        weakSignal = u.weakSignal,
        nextText = u.nextText,
        nextIcon = u.nextIcon,
        toNextText = u.toNextText,
        timeText = u.timeText,
        distanceText = u.distanceText,
        nextExit = u.nextExit?.toLong(),
        limitKph = u.limitKph?.toLong(),
        overLimit = u.overLimit,
        curveText = u.curveText,
        curveMeters = u.curveMeters?.toLong(),
        curveAdvisoryKmh = u.curveAdvisoryKmh?.toLong(),
        curveLevel = u.curveLevel,
        cameraMeters = u.cameraMeters?.toLong(),
        nextRestName = u.nextRestName,
        nextRestMeters = u.nextRestMeters?.toLong(),
        incidentText = u.incidentText,
        incidentKind = u.incidentKind,
        incidentMeters = u.incidentMeters?.toLong(),
        promptIncidentId = u.promptIncidentId,
        promptText = u.promptText,
        junctionSide = u.junctionSide,
        junctionLadder = u.junctionLadder,
        lanes = u.lanes,
        pictureKind = u.pictureKind,
        pictureSide = u.pictureSide,
        pictureLanes = u.pictureLanes,
        exitNumber = u.exitNumber,
        exitRoad = u.exitRoad,
        exitToward = u.exitToward,
        camPath = u.camPath,
    )
}
