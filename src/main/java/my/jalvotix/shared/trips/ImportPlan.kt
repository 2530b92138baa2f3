package my.jalvotix.shared.trips

import unnamed.TripPlan

/** Outcome of planning a backup import. */
class ImportPlan(
    val trips: List<Trip>,
    val points: Map<String, List<TripPoint>>,
    val meta: Map<String, TripPlan?>,
    val skipped: Int,
)
