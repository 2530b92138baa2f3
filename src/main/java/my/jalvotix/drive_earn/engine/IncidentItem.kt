/*
 * An incident record (id, kind, coordinates, state, mine flag) that travels across a message
 * channel as a positional list. fromList reads the six slots in the same order toList writes them,
 * so the two must change together. Equality and hashing go field by field through
 * EngineApiPigeonUtils helpers instead of the data-class defaults.
 */
package my.jalvotix.drive_earn.engine

data class IncidentItem (
  val id: String,
  val kind: String,
  val lat: Double,
  val lon: Double,
  val state: String,
  val mine: Boolean
)
{
  companion object {
    /**
     * Each slot is cast to a non-null type. A list shorter than six entries throws
     * IndexOutOfBoundsException, and a null or wrongly typed slot throws ClassCastException.
     */
    fun fromList(pigeonVar_list: List<Any?>): IncidentItem {
      val id = pigeonVar_list[0] as String
      val kind = pigeonVar_list[1] as String
      val lat = pigeonVar_list[2] as Double
      val lon = pigeonVar_list[3] as Double
      val state = pigeonVar_list[4] as String
      val mine = pigeonVar_list[5] as Boolean
      return IncidentItem(id, kind, lat, lon, state, mine)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      id,
      kind,
      lat,
      lon,
      state,
      mine,
    )
  }
  override fun equals(other: Any?): Boolean {
    // An exact class match is required, so only another IncidentItem can compare equal.
    if (other == null || other.javaClass != IncidentItem::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as IncidentItem
    return EngineApiPigeonUtils.deepEquals(this.id, that.id) &&
      EngineApiPigeonUtils.deepEquals(this.kind, that.kind) &&
      EngineApiPigeonUtils.deepEquals(this.lat, that.lat) &&
      EngineApiPigeonUtils.deepEquals(this.lon, that.lon) &&
      EngineApiPigeonUtils.deepEquals(this.state, that.state) &&
      EngineApiPigeonUtils.deepEquals(this.mine, that.mine)
  }

  override fun hashCode(): Int {
    // The class hash seeds the value, so records of another type with equal fields still hash
    // differently. Each field is then folded in with the usual 31 multiplier.
    var result = IncidentItem::class.java.hashCode()
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.id)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.kind)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.lat)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.lon)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.state)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.mine)
    return result
  }
}
