/*
 * Holds one pack's download and install status and turns it to and from a positional list of ten
 * values for the Pigeon channel. fromList reads each slot by index and casts it, so the slot order
 * must match the order toList writes. equals and hashCode do not use the data class defaults; they
 * go field by field through EngineApiPigeonUtils.deepEquals and deepHash.
 */
package my.jalvotix.drive_earn.engine

// Download and install status of a pack, sent across the Pigeon channel as a flat list.
data class PackStatus (
  val state: String,
  val doneBytes: Long,
  val downloadBytes: Long,
  val unpackedBytes: Long,
  val sizeOnPhone: Long,
  val installedVersion: String? = null,
  val offeredVersion: String? = null,
  val updateAvailable: Boolean,
  val allowMobileData: Boolean,
  val problemKey: String? = null
)
{
  companion object {
    /**
     * Reads slots 0 to 9 by position. A list shorter than ten throws IndexOutOfBoundsException,
     * and a value of the wrong type throws ClassCastException. Because slots 1 to 4 are cast
     * straight to Long, they must arrive as Long and not as Int.
     */
    fun fromList(pigeonVar_list: List<Any?>): PackStatus {
      val state = pigeonVar_list[0] as String
      val doneBytes = pigeonVar_list[1] as Long
      val downloadBytes = pigeonVar_list[2] as Long
      val unpackedBytes = pigeonVar_list[3] as Long
      val sizeOnPhone = pigeonVar_list[4] as Long
      // Slots 5, 6 and 9 are cast to nullable String, so a null there passes through. Every other
      // slot uses a non-null cast and throws on null.
      val installedVersion = pigeonVar_list[5] as String?
      val offeredVersion = pigeonVar_list[6] as String?
      val updateAvailable = pigeonVar_list[7] as Boolean
      val allowMobileData = pigeonVar_list[8] as Boolean
      val problemKey = pigeonVar_list[9] as String?
      return PackStatus(state, doneBytes, downloadBytes, unpackedBytes, sizeOnPhone, installedVersion, offeredVersion, updateAvailable, allowMobileData, problemKey)
    }
  }
  /**
   * Writes the fields in the same order fromList reads them, so fromList(x.toList()) rebuilds a
   * PackStatus with the same field values.
   */
  fun toList(): List<Any?> {
    return listOf(
      state,
      doneBytes,
      downloadBytes,
      unpackedBytes,
      sizeOnPhone,
      installedVersion,
      offeredVersion,
      updateAvailable,
      allowMobileData,
      problemKey,
    )
  }
  override fun equals(other: Any?): Boolean {
    // Compares the exact runtime class, so only another PackStatus can be equal.
    if (other == null || other.javaClass != PackStatus::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val status = other as PackStatus
    return EngineApiPigeonUtils.deepEquals(this.state, status.state) &&
      EngineApiPigeonUtils.deepEquals(this.doneBytes, status.doneBytes) &&
      EngineApiPigeonUtils.deepEquals(this.downloadBytes, status.downloadBytes) &&
      EngineApiPigeonUtils.deepEquals(this.unpackedBytes, status.unpackedBytes) &&
      EngineApiPigeonUtils.deepEquals(this.sizeOnPhone, status.sizeOnPhone) &&
      EngineApiPigeonUtils.deepEquals(this.installedVersion, status.installedVersion) &&
      EngineApiPigeonUtils.deepEquals(this.offeredVersion, status.offeredVersion) &&
      EngineApiPigeonUtils.deepEquals(this.updateAvailable, status.updateAvailable) &&
      EngineApiPigeonUtils.deepEquals(this.allowMobileData, status.allowMobileData) &&
      EngineApiPigeonUtils.deepEquals(this.problemKey, status.problemKey)
  }

  override fun hashCode(): Int {
    // Starts from the class hash, then folds in each field in declaration order as 31 times the
    // result plus the field hash. Int arithmetic wraps on overflow.
    var result = PackStatus::class.java.hashCode()
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.state)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.doneBytes)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.downloadBytes)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.unpackedBytes)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.sizeOnPhone)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.installedVersion)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.offeredVersion)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.updateAvailable)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.allowMobileData)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.problemKey)
    return result
  }
}
