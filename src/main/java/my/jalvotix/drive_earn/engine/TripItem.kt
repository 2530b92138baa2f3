/*
 * Holds one stored completed trip and moves it across a positional list form: toList writes the
 * eight fields in declaration order, and fromList reads them back by the same indexes. Equality
 * and hashing both compare every field through the EngineApiPigeonUtils deep helpers.
 */
package my.jalvotix.drive_earn.engine

/** Stored completed trip. */
data class TripItem (
  val id: String,
  val startedMs: Long,
  val endedMs: Long,
  val distanceM: Long,
  val durationS: Long,
  val title: String? = null,
  val path: String? = null,
  /** Named place the ride ended at, if any (null when unnamed). */
  val destinationName: String? = null
) {
  companion object {
    /**
     * Fields are read by fixed index 0 to 7, so this order must match toList exactly; a shorter
     * list throws an index error, and a wrong type or a null in a non-null field fails the cast.
     */
    fun fromList(pigeonVar_list: List<Any?>): TripItem {
      val id = pigeonVar_list[0] as String
      val startedMs = pigeonVar_list[1] as Long
      val endedMs = pigeonVar_list[2] as Long
      val distanceM = pigeonVar_list[3] as Long
      val durationS = pigeonVar_list[4] as Long
      val title = pigeonVar_list[5] as String?
      val path = pigeonVar_list[6] as String?
      val destinationName = pigeonVar_list[7] as String?
      return TripItem(id, startedMs, endedMs, distanceM, durationS, title, path, destinationName)
    }
  }
  /**
   * Nullable fields are still emitted as null entries, so the list always has eight items and
   * fromList's indexes line up.
   */
  fun toList(): List<Any?> {
    return listOf(
      id,
      startedMs,
      endedMs,
      distanceM,
      durationS,
      title,
      path,
      destinationName,
    )
  }
  override fun equals(other: Any?): Boolean {
    // Comparing exact runtime classes means an instance of any other class, subclass included, is
    // never equal.
    if (other == null || other.javaClass != this.javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as TripItem
    return EngineApiPigeonUtils.deepEquals(this.id, that.id) &&
      EngineApiPigeonUtils.deepEquals(this.startedMs, that.startedMs) &&
      EngineApiPigeonUtils.deepEquals(this.endedMs, that.endedMs) &&
      EngineApiPigeonUtils.deepEquals(this.distanceM, that.distanceM) &&
      EngineApiPigeonUtils.deepEquals(this.durationS, that.durationS) &&
      EngineApiPigeonUtils.deepEquals(this.title, that.title) &&
      EngineApiPigeonUtils.deepEquals(this.path, that.path) &&
      EngineApiPigeonUtils.deepEquals(this.destinationName, that.destinationName)
  }

  override fun hashCode(): Int {
    // Every field that equals compares is folded in with the factor 31, so equal trips always get
    // the same hash.
    var result = javaClass.hashCode()
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.id)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.startedMs)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.endedMs)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.distanceM)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.durationS)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.title)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.path)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.destinationName)
    return result
  }
}
