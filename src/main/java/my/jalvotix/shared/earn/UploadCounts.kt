package my.jalvotix.shared.earn

import kotlinx.serialization.Serializable

/** Upload queue depth summary. */
@Serializable data class UploadCounts(val waiting: Int, val failed: Int, val waitingSessions: Int)
