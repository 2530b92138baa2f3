package my.jalvotix.shared.trips

import kotlinx.serialization.json.JsonElement

/** Outcome of planning a backup import. */
class ImportPlan(
    val trips: List<Trip>,
    val points: Map<String, List<TripPoint>>,
    val meta: Map<String, JsonElement>,
    val skipped: Int,
)
