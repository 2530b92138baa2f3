/*
 * Carries the outcome of packing one incident and converts it to and from a list ordered exactly
 * as the constructor. toList and fromList share that index order, so a new field must go into both
 * at the same position. Equality and hashing are built from the same six fields through
 * DashcamApiPigeonUtils.
 */
package my.jalvotix.drive_earn.dashcam

data class PackResult(
  val id: String,
  val manifestSha256: String,
  val files: Long,
  val pending: Boolean,
  val zipBytes: Long,
  val receipt: Boolean,

  ) {
  fun toList(): List<Any> {
    return listOf(
      id,
      manifestSha256,
      files,
      pending,
      zipBytes,
      receipt,
    )
  }

  override fun equals(other: Any?): Boolean {
    // A null or a different runtime class is rejected before any field is compared.
    if (other == null || other.javaClass != PackResult::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PackResult
    return DashcamApiPigeonUtils.deepEquals(id, that.id) &&
      DashcamApiPigeonUtils.deepEquals(manifestSha256, that.manifestSha256) &&
      DashcamApiPigeonUtils.deepEquals(files, that.files) &&
      DashcamApiPigeonUtils.deepEquals(pending, that.pending) &&
      DashcamApiPigeonUtils.deepEquals(zipBytes, that.zipBytes) &&
      DashcamApiPigeonUtils.deepEquals(receipt, that.receipt)
  }

  override fun hashCode(): Int {
    // The class hash seeds the result, and each field is folded in with multiplier 31 in equals
    // order.
    var result = PackResult::class.java.hashCode()
    result = 31 * result + DashcamApiPigeonUtils.deepHash(id)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(manifestSha256)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(files)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(pending)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(zipBytes)
    result = 31 * result + DashcamApiPigeonUtils.deepHash(receipt)
    return result
  }

  companion object {
    /**
     * Throws on a short list or a mistyped entry; files and zipBytes must arrive as Long.
     */
    fun fromList(pigeonVar_list: List<Any?>): PackResult {
      val id = pigeonVar_list[0] as String
      val manifestSha256 = pigeonVar_list[1] as String
      val files = pigeonVar_list[2] as Long
      val pending = pigeonVar_list[3] as Boolean
      val zipBytes = pigeonVar_list[4] as Long
      val receipt = pigeonVar_list[5] as Boolean
      return PackResult(id, manifestSha256, files, pending, zipBytes, receipt)
    }
  }
}
