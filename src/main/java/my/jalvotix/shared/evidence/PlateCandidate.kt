/*
 * A plate reading with where it came from and its score; source defaults to "still".
 */
package my.jalvotix.shared.evidence

import kotlinx.serialization.Serializable

@Serializable
data class PlateCandidate(
    val plate: String,
    val source: String = "still",
    val score: Double = 0.0,
)
