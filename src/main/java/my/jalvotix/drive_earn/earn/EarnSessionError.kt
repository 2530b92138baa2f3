/*
 * Exception carrying a string code, optional message and arbitrary details.
 */
package my.jalvotix.drive_earn.earn

class EarnSessionError (
    val code: String,
    override val message: String? = null,
    val details: Any? = null
) : RuntimeException()
