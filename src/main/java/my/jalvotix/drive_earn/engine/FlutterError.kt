package my.jalvotix.drive_earn.engine

/**
 * Error with a code, an optional message and optional details.
 * @property code The error code.
 * @property message The error message.
 * @property details The error details.
 */
class FlutterError (
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : RuntimeException()
