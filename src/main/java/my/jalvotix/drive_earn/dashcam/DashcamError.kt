/*
 * Exception carrying an error code, optional message and arbitrary details.
 */
package my.jalvotix.drive_earn.dashcam

class DashcamError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null
) : RuntimeException()
