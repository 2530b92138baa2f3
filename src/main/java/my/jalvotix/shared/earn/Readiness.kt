package my.jalvotix.shared.earn

/** Readiness verdict together with the blockers that were found. */
data class Readiness(val ready: Boolean, val blockers: List<String>)
