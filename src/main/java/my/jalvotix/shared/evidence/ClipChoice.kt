/*
 * Bundles a list of Segment values with a pending flag; compared by value.
 */
package my.jalvotix.shared.evidence

import my.jalvotix.shared.dashcam.Segment

data class ClipChoice(
    val segments: List<Segment>,
    val pending: Boolean,
)
