package my.jalvotix.shared.places

import kotlin.math.roundToInt
import my.jalvotix.shared.geo.LatLon
import my.jalvotix.shared.geo.haversine

/**
 * Offline place search over an injected ordered pack list. Pure logic, no platform types.
 *
 * [merge] combines these with remote results without listing the same place twice.
 */
class PlacePack(packs: List<PackFile>) {

  val packs: List<PackFile> = packs.toList()

  companion object {
    /**
     * Local hits first, then remote; a hit whose name matches an earlier one less than 100 m away is
     * dropped; capped at [limit].
     */
    fun merge(local: List<PlaceHit>, remote: List<PlaceHit>, limit: Int = 8): List<PlaceHit> {
      val out = ArrayList<PlaceHit>()
      for (hit in local + remote) {
        val dup =
            out.any { it.name == hit.name && haversine(LatLon(it.lat, it.lon), LatLon(hit.lat, hit.lon)) < 100.0 }
        if (!dup) out.add(hit)
      }
      return out.take(limit)
    }
  }

  /** Name in [lang], falling back to EN, then MS, then zh. */
  private fun nameOf(r: PackPlace, lang: String): String {
    val primary = when (lang) { "" -> r.ms; "" -> r.zh; else -> r.en }
    return primary.ifEmpty { r.en.ifEmpty { r.ms.ifEmpty { r.zh } } }
  }

  private fun hit(pack: PackFile, r: PackPlace, lang: String, near: LatLon?): PlaceHit {
    val name = nameOf(r, lang)
    val subtitle = r.address.takeIf { it.isNotEmpty() }
    val cat = if (r.kind >= 0 && r.kind < pack.categories.size) pack.categories[r.kind] else ""
    val dist = if (near != null) haversine(near, LatLon(r.lat, r.lon)).roundToInt() else null
    return PlaceHit(name, subtitle, cat, r.lat, r.lon, dist)
  }

  /** Nearest POIs of a category kind within radiusKm; a latitude band check skips far places cheaply. */
  fun nearby(category: String, near: LatLon?, lang: String = "", limit: Int = 15, radiusKm: Double = 30.0): List<PlaceHit> {
    if (near == null) return emptyList()
    val latDel = radiusKm / 111.0
    val found = ArrayList<Triple<Double, PackPlace, PackFile>>()
    for (pack in packs) {
      val kind = pack.categories.indexOf(category)
      if (kind < 0) continue
      for (p in pack.places) {
        if (p.kind != kind) continue
        if (kotlin.math.abs(p.lat - near.lat) > latDel) continue
        val meters = haversine(near, LatLon(p.lat, p.lon))
        if (meters <= radiusKm * 1000.0) found.add(Triple(meters, p, pack))
      }
    }
    return found.sortedBy { it.first }.take(limit).map { hit(it.third, it.second, lang, near) }
  }

  /** Search by name. Needs >=2 normalized chars; every query token must appear in the POI's
   *  normalized words. Ranking: exact name, then name prefix, then a name word starting with the
   *  first token; plus the POI's rank, minus distance in km (capped at 150). */
  fun search(text: String, near: LatLon?, lang: String = "", limit: Int = 8): List<PlaceHit> {
    val q = PlacePacks.normalize(text)
    if (q.length < 2) return emptyList()
    val tokens = q.split(' ')
    val out = ArrayList<Pair<Double, PlaceHit>>()
    for (pack in packs) {
      for (p in pack.places) {
        if (p.words.isEmpty()) continue
        if (tokens.isNotEmpty() && !tokens.all { p.words.contains(it) }) continue
        val name = nameOf(p, lang).ifEmpty { p.en }
        val normalizedName = PlacePacks.normalize(name)
        val meters = if (near != null) haversine(near, LatLon(p.lat, p.lon)) else 0.0
        val starts =
            when {
              normalizedName == q -> 400
              normalizedName.startsWith(q) -> 200
              normalizedName.split(' ').any { it.startsWith(tokens[0]) } -> 60
              else -> 0
            }
        val score = starts + p.rank * 3 - kotlin.math.min(meters / 1000.0, 150.0)
        out.add(Pair(score, hit(pack, p, lang, near)))
      }
    }
    return out.sortedByDescending { it.first }.take(limit).map { it.second }
  }

  /** All coords of a category kind across the packs, without duplicates. */
  fun all(category: String): List<LatLon> {
    val raw = ArrayList<LatLon>()
    for (pack in packs) {
      val kind = pack.categories.indexOf(category)
      if (kind < 0) continue
      raw.addAll(pack.places.filter { it.kind == kind }.map { LatLon(it.lat, it.lon) })
    }
    return raw.distinct()
  }

  /** True if [p] is inside any pack's coverage. */
  fun covers(p: LatLon?): Boolean = p != null && packs.any { it.covers(p) }

  val size: Int get() = packs.sumOf { it.places.size }
}
