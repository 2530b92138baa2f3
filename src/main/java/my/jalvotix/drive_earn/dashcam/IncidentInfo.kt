/*
 * Holds one incident record and turns it into a positional list and back. toList writes the eight
 * fields in declaration order, and fromList reads the same indices, so the two must change
 * together whenever a field is added, removed or moved. equals and hashCode go through the
 * DashcamApiPigeonUtils helpers field by field instead of the data-class defaults.
 */
package my.jalvotix.drive_earn.dashcam

data class IncidentInfo(
  val id: String,
  val startedMs: Long,
  val reason: String,
  val stills: List<String>,
  val stillsAvailable: Boolean,
  val packed: Boolean,
  val zipBytes: Long,
  val receipt: Boolean,

  ) {
  fun toList(): List<Any> {
    return listOf(
      id,
      startedMs,
      reason,
      stills,
      stillsAvailable,
      packed,
      zipBytes,
      receipt,
    )
  }

  override fun equals(other: Any?): Boolean {
    // A null or any object of another runtime class is unequal before any field is looked at.
    if (other == null || other.javaClass != IncidentInfo::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as IncidentInfo
    return DashcamApiPigeonUtils.deepEquals(id, that.id) &&
      DashcamApiPigeonUtils.deepEquals(startedMs, that.startedMs) &&
      DashcamApiPigeonUtils.deepEquals(reason, that.reason) &&
      DashcamApiPigeonUtils.deepEquals(stills, that.stills) &&
      DashcamApiPigeonUtils.deepEquals(stillsAvailable, that.stillsAvailable) &&
      DashcamApiPigeonUtils.deepEquals(packed, that.packed) &&
      DashcamApiPigeonUtils.deepEquals(zipBytes, that.zipBytes) &&
      DashcamApiPigeonUtils.deepEquals(receipt, that.receipt)
  }

  override fun hashCode(): Int {
    // Seeds with the class hash, then folds in the fields in equals order; multiplying by 31 each
    // step makes the field order matter, and Int overflow just wraps.
    var result = IncidentInfo::class.java.hashCode()
    result = 31 * result + DashcamApiPigeonUtils.deepHash(id)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(startedMs)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(reason)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(stills)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(stillsAvailable)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(packed)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(zipBytes)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(receipt)
    return result
  }

  companion object {
    /**
     * Entry i becomes constructor parameter i; a list shorter than eight throws
     * IndexOutOfBoundsException, and an entry of the wrong type fails its cast.
     */
    fun fromList(pigeonVar_list: List<Any?>): IncidentInfo {
      val id = pigeonVar_list[0] as String
      // Needs a Long entry, so a boxed Int here fails the cast.
      val startedMs = pigeonVar_list[1] as Long
      val reason = pigeonVar_list[2] as String
      // Generic casts are unchecked, so a non-String element is caught only when it is read later.
      val stills = pigeonVar_list[3] as List<String>
      val stillsAvailable = pigeonVar_list[4] as Boolean
      val packed = pigeonVar_list[5] as Boolean
      val zipBytes = pigeonVar_list[6] as Long
      val receipt = pigeonVar_list[7] as Boolean
      return IncidentInfo(id, startedMs, reason, stills, stillsAvailable, packed, zipBytes, receipt)
    }
  }
}
