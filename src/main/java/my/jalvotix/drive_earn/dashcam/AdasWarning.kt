/*
 * Holds one ADAS warning: its type, its level, the text to say, and an optional side and distance.
 * It converts to a five-slot list for `DashcamApiPigeonCodec` (tag 131) and back.
 */
package my.jalvotix.drive_earn.dashcam

/** A single ADAS warning with the text to say. */
data class AdasWarning (
  val type: String,
  val level: String,
  val say: String,
  val side: String? = null,
  val distance: Double? = null
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): AdasWarning {
      // The slot order 0 to 4 must match `toList`. A missing index or a mismatched type throws,
      // while slots 3 and 4 may be null.
      val type = pigeonVar_list[0] as String
      val level = pigeonVar_list[1] as String
      val say = pigeonVar_list[2] as String
      val side = pigeonVar_list[3] as String?
      val distance = pigeonVar_list[4] as Double?
      return AdasWarning(type, level, say, side, distance)
    }
  }
  /**
   * This positional order is what `fromList` expects.
   */
  fun toList(): List<Any?> {
    return listOf(
      type,
      level,
      say,
      side,
      distance,
    )
  }

  /**
   * The exact-class check comes first, so null and subclasses never compare equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != AdasWarning::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as AdasWarning
    return DashcamApiPigeonUtils.deepEquals(type, that.type) &&
      DashcamApiPigeonUtils.deepEquals(level, that.level) &&
      DashcamApiPigeonUtils.deepEquals(say, that.say) &&
      DashcamApiPigeonUtils.deepEquals(side, that.side) &&
      DashcamApiPigeonUtils.deepEquals(distance, that.distance)
  }

  override fun hashCode(): Int {
    // The fields are folded in the same order as `equals`, and `deepHash` keeps the hash
    // consistent with `deepEquals`.
    var result = AdasWarning::class.java.hashCode()
    result = 31 * result + DashcamApiPigeonUtils.deepHash(type)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(level)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(say)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(side)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(distance)
    return result
  }
}
