package my.jalvotix.shared

/**
 * State of the current drive as pushed from the engine.
 *
 * @property lat/[lon]/[heading] the current position and course.
 * @property speedKmh the current speed in km/h.
 * @property remainingMeters route distance left to the destination.
 * @property remainingSeconds time left to the destination.
 * @property metersToNext distance to the next manoeuvre.
 * @property nextType the upcoming manoeuvre's type code.
 * @property nextStreet the street of the upcoming manoeuvre.
 * @property rerouteWanted the engine wants a fresh route fetched.
 * @property weakSignal the position signal is weak.
 * @property nextText/[nextIcon]/[toNextText] the upcoming manoeuvre lines.
 * @property timeText/[distanceText] the arrival line.
 * @property nextExit the next manoeuvre's exit number, when there is one.
 * @property limitKph the speed limit near here; null when unknown.
 * @property overLimit driving over [limitKph].
 * @property curveText an upcoming curve; null when there is none.
 * @property curveMeters distance to the curve.
 * @property curveAdvisoryKmh advised speed for the curve.
 * @property curveLevel the curve's severity.
 * @property cameraMeters distance to the next speed camera.
 * @property nextRestName/[nextRestMeters] the next rest stop and its distance.
 * @property incidentText/[incidentKind]/[incidentMeters] a nearby traffic incident,
 *   its kind and distance.
 * @property promptIncidentId/[promptText] an incident prompt and its text.
 * @property junctionsWanted the engine asks for junction data.
 * @property camPath the camera path coordinates.
 * @property speak the line to speak.
 */
data class DriveUpdate(
    val lat: Double,
    val lon: Double,
    val heading: Double?,
    val speedKmh: Double,
    val state: String,
    val remainingMeters: Double,
    val remainingSeconds: Double,
    val metersToNext: Double,
    val nextType: Int?,
    val nextStreet: String,
    val progress: Double,
    val rerouteWanted: Boolean,
    val weakSignal: Boolean,
    val nextText: String,
    val nextIcon: String,
    val toNextText: String,
    val timeText: String,
    val distanceText: String,
    val nextExit: Int? = null,
    val limitKph: Int? = null,
    val overLimit: Boolean = false,
    val curveText: String? = null,
    val curveMeters: Int? = null,
    val curveAdvisoryKmh: Int? = null,
    val curveLevel: String? = null,
    val cameraMeters: Int? = null,
    val nextRestName: String? = null,
    val nextRestMeters: Int? = null,
    val incidentText: String? = null,
    val incidentKind: String? = null,
    val incidentMeters: Int? = null,
    val promptIncidentId: String? = null,
    val promptText: String? = null,
    val junctionsWanted: Boolean = false,
    val junctionSide: String? = null,
    val junctionLadder: List<String>? = null,
    val lanes: List<String>? = null,
    val pictureKind: String? = null,
    val pictureSide: String? = null,
    val pictureLanes: List<String>? = null,
    val exitNumber: String? = null,
    val exitRoad: String? = null,
    val exitToward: String? = null,
    val camPath: List<Double>? = null,
    val speak: String? = null,
)
