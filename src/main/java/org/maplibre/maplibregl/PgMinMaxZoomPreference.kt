/*
 * Carries an optional minimum and maximum zoom pair that round-trips through a two-element list,
 * with index 0 for minZoom and index 1 for maxZoom. Either bound may be null, and fromList does
 * not check that minZoom is below maxZoom.
 */
package org.maplibre.maplibregl

data class PgMinMaxZoomPreference (
  val minZoom: Double? = null,
  val maxZoom: Double? = null
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PgMinMaxZoomPreference {
      val minZoom = pigeonVar_list[0] as Double?
      val maxZoom = pigeonVar_list[1] as Double?
      return PgMinMaxZoomPreference(minZoom, maxZoom)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      minZoom,
      maxZoom,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != PgMinMaxZoomPreference::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PgMinMaxZoomPreference
    return MessagesPigeonUtils.deepEquals(this.minZoom, that.minZoom) &&
      MessagesPigeonUtils.deepEquals(this.maxZoom, that.maxZoom)
  }
  override fun hashCode(): Int {
    // With both fields, the hash is 31*(31*classHash + h(minZoom)) + h(maxZoom), so the two bounds
    // are weighted differently rather than simply summed.
    var result = PgMinMaxZoomPreference::class.java.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.minZoom)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.maxZoom)
    return result
  }
}
