/*
 * Serializable pack context whose fields all have defaults: the numeric readings default to null,
 * plate and notes to empty, lang to "en", and plate candidates to none.
 */
package my.jalvotix.shared.evidence

import kotlinx.serialization.Serializable

@Serializable
data class PackContext(
    val lat: Double? = null,
    val lon: Double? = null,
    val accuracyM: Double? = null,
    val speedKmh: Double? = null,
    val headingDeg: Double? = null,
    val plate: String = "",
    val notes: String = "",
    val lang: String = "en",
    val plateCandidates: List<PlateCandidate> = emptyList(),
)
