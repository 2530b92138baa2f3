/*
 * Holds one suggested plate with its display form, source and score, stored as a four-entry list
 * for transfer. toList and fromList use the same index order. equals and hashCode compare and mix
 * all four fields through DashcamApiPigeonUtils.
 */
package my.jalvotix.drive_earn.dashcam

data class PlateSuggestion(
  val plate: String,
  val pretty: String,
  val source: String,
  val score: Double,

  ) {
  fun toList(): List<Any> {
    return listOf(
      plate,
      pretty,
      source,
      score,
    )
  }

  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != PlateSuggestion::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PlateSuggestion
    return DashcamApiPigeonUtils.deepEquals(plate, that.plate) &&
      DashcamApiPigeonUtils.deepEquals(pretty, that.pretty) &&
      DashcamApiPigeonUtils.deepEquals(source, that.source) &&
      DashcamApiPigeonUtils.deepEquals(score, that.score)
  }

  override fun hashCode(): Int {
    // Class hash first, then each field multiplied in by 31 in equals order.
    var result = PlateSuggestion::class.java.hashCode()
    result = 31 * result + DashcamApiPigeonUtils.deepHash(plate)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(pretty)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(source)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(score)
    return result
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PlateSuggestion {
      val plate = pigeonVar_list[0] as String
      val pretty = pigeonVar_list[1] as String
      val source = pigeonVar_list[2] as String
      // The score must be a Double; an integer entry fails this cast.
      val score = pigeonVar_list[3] as Double
      return PlateSuggestion(plate, pretty, source, score)
    }
  }
}
