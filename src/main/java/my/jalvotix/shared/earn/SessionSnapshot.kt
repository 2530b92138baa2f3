package my.jalvotix.shared.earn

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The persisted shape of a session, serialized to and from JSON so that it can
 * be restored later.
 */
@Serializable
data class SessionSnapshot(
    val state: SessionState = SessionState.Idle,
    val sessionId: String? = null,
    val earning: Boolean = false,
    val startedMs: Long = 0,
    val lastMs: Long = 0,
    val closed: List<Interval> = emptyList(),
    val open: List<OpenInterval> = emptyList(),
    val routeId: String? = null,
    val view: DriveView = DriveView.Map,
    val report: EndReport? = null,
) {
    fun toJson(): String = json.encodeToString(serializer(), this)

    companion object {
        // Unknown keys are ignored so snapshots holding fields this class lacks still decode.
        // Every field has a default, so missing keys decode to those defaults.
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        fun fromJson(text: String): SessionSnapshot = json.decodeFromString(serializer(), text)
    }
}
