/*
 * A named place (optional subtitle, coordinates, optional distance) passed across a message
 * channel as a positional five-slot list. fromList and toList share one slot order. equals and
 * hashCode compare field by field through EngineApiPigeonUtils deep helpers.
 */
package my.jalvotix.drive_earn.engine

data class LocalPlace (
  val name: String,
  val subtitle: String? = null,
  val lat: Double,
  val lon: Double,
  val meters: Double? = null
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): LocalPlace {
      val name = pigeonVar_list[0] as String
      // Slots 1 and 4 may be null because they are cast to nullable types. The other three throw
      // ClassCastException on null.
      val subtitle = pigeonVar_list[1] as String?
      val lat = pigeonVar_list[2] as Double
      val lon = pigeonVar_list[3] as Double
      val meters = pigeonVar_list[4] as Double?
      return LocalPlace(name, subtitle, lat, lon, meters)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      name,
      subtitle,
      lat,
      lon,
      meters,
    )
  }
  override fun equals(other: Any?): Boolean {
    // The exact class must match before any fields are compared. Two places with null subtitles
    // still compare equal if the remaining fields match.
    if (other == null || other.javaClass != LocalPlace::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as LocalPlace
    return EngineApiPigeonUtils.deepEquals(this.name, that.name) &&
      EngineApiPigeonUtils.deepEquals(this.subtitle, that.subtitle) &&
      EngineApiPigeonUtils.deepEquals(this.lat, that.lat) &&
      EngineApiPigeonUtils.deepEquals(this.lon, that.lon) &&
      EngineApiPigeonUtils.deepEquals(this.meters, that.meters)
  }

  override fun hashCode(): Int {
    // Nullable fields go through deepHash like the rest, so null subtitle or meters values still
    // add a term to the hash.
    var result = LocalPlace::class.java.hashCode()
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.name)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.subtitle)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.lat)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.lon)
    result = 31 * result + EngineApiPigeonUtils.deepHash(this.meters)
    return result
  }
}
