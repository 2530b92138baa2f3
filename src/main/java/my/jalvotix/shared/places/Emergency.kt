package my.jalvotix.shared.places

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.abs

/**
 * The driver's local emergency numbers. A config is read from JSON ([read]); a position is matched against the
 * bounding boxes of each country, and when no country covers it the config's global `numbers` are used instead.
 */
object Emergency {

    /** The four call targets in display order, each with its translation key. */
    private val CALLS = listOf(
        "police" to "emergency.callPolice",
        "ambulance" to "emergency.callAmbulance",
        "fire" to "emergency.callFire",
        "general" to "emergency.callGeneral",
    )

    /** The nearby-service categories, each with its translation key. */
    val SERVICES = listOf(
        "Police" to "emergency.police",
        "Hospital" to "emergency.hospital",
        "FireStation" to "emergency.fire",
    )

    /** The built-in config: Malaysian numbers, a 30 km radius and Malaysia's coverage boxes. */
    val DEFAULT = EmergencyConfig(
        numbers = mapOf(
            "police" to "999", "ambulance" to "999", "fire" to "994", "general" to "112",
        ),
        radiusKm = 30.0,
        countries = listOf(
            EmergencyCountry(
                name = "Malaysia",
                // (latMin, lonMin, latMax, lonMax): Peninsular Malaysia, then East Malaysia.
                areas = listOf(listOf(0.8, 99.6, 6.8, 104.6), listOf(0.8, 109.5, 7.5, 119.4)),
                numbers = mapOf(
                    "police" to "999", "ambulance" to "999", "fire" to "994", "general" to "112",
                ),
            ),
        ),
    )

    /** The cleaned string numbers in [o] for each call key; missing or invalid ones are skipped. */
    private fun numbersOf(o: JsonObject?): Map<String, String> = buildMap {
        for ((key, _) in CALLS) {
            // Only JSON strings pass: a bare number such as 999 is dropped. Keys other than the
            // four call keys are ignored.
            cleanNumber((o?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull)?.let { put(key, it) }
        }
    }

    /** The Double at [key], or null when absent or not a number. */
    private fun readDouble(node: JsonObject, key: String): Double? =
        (node[key] as? JsonPrimitive)?.doubleOrNull

    /**
     * Parse a config from its JSON object, field by field: malformed pieces are dropped instead of failing the whole
     * config. A country is kept only with a non-empty name, at least one valid area and at least one cleaned number.
     * At most 20 countries and 10 areas per country are read, in their given order.
     */
    fun read(o: JsonObject?): EmergencyConfig = EmergencyConfig(
        numbers = numbersOf(o),
        radiusKm = (o?.get("radiusKm") as? JsonPrimitive)?.doubleOrNull?.takeIf { it in 1.0..100.0 } ?: 30.0,
        countries = (o?.get("countries") as? JsonArray ?: emptyList()).take(20).mapNotNull { el ->
            val country = el as? JsonObject ?: return@mapNotNull null
            // Control chars stripped so the name can't break the layout.
            val name = (country["name"] as? JsonPrimitive)?.contentOrNull
                ?.filter { it.code >= 0x20 }?.trim()?.take(40).orEmpty()
            // JSON boxes use the minLat/minLon/maxLat/maxLon keys. A box with a field missing, out
            // of range or with zero or negative extent is dropped, so one crossing the 180°
            // meridian (minLon > maxLon) is never kept.
            val areas = (country["areas"] as? JsonArray ?: emptyList()).take(10).mapNotNull { a ->
                val box = a as? JsonObject ?: return@mapNotNull null
                val latMin = readDouble(box, "minLat")
                val lonMin = readDouble(box, "minLon")
                val latMax = readDouble(box, "maxLat")
                val lonMax = readDouble(box, "maxLon")
                if (latMin == null || lonMin == null || latMax == null || lonMax == null
                    || latMin !in -90.0..90.0 || latMax !in -90.0..90.0
                    || lonMin !in -180.0..180.0 || lonMax !in -180.0..180.0
                    || latMin >= latMax || lonMin >= lonMax
                ) return@mapNotNull null
                // Stored as latMin, lonMin, latMax, lonMax, because numbersFor reads these by
                // index 0 to 3.
                listOf(latMin, lonMin, latMax, lonMax)
            }
            val numbers = numbersOf(country)
            // Country numbers are not merged with the global ones, so a country with only a
            // general number shows only that.
            if (name.isEmpty() || areas.isEmpty() || numbers.isEmpty()) return@mapNotNull null
            EmergencyCountry(name, areas, numbers)
        },
    )

    /**
     * Clean a number or return null: only a string that, trimmed, consists of 2 to 12 dialable characters (digits,
     * `+`, `*`, `#`) is accepted.
     */
    fun cleanNumber(n: Any?): String? {
        val s = n as? String ?: return null
        val t = s.trim()
        // Example: " 999 " gives "999", while "9" and "03-1234" give null.
        return t.takeIf { it.matches(Regex("^[0-9+*#]{2,12}$")) }
    }

    /** The call list for [numbers] in [CALLS] order; calls without a number are left out. */
    fun callList(numbers: Map<String, String>?): List<EmergencyCall> = buildList {
        for ((key, textKey) in CALLS) {
            val number = numbers?.get(key) ?: continue
            // general never repeats an exact number already shown above.
            if (key == "general" && any { it.number == number }) continue
            add(EmergencyCall(key, textKey, number))
        }
    }

    /** The panel groups for a position: one per covering country, else a single group with the global numbers. */
    fun groups(config: EmergencyConfig, lat: Double?, lon: Double?): List<EmergencyGroup> = buildList {
        // A group may have no calls, for example the global fallback when the config has no global
        // numbers.
        for ((name, numbers) in numbersFor(config, lat, lon))
            add(EmergencyGroup(name, callList(numbers)))
    }

    /**
     * The (country name, numbers) pairs of every country with an area containing the position, in config order.
     * When the position is missing or nothing matches, a single pair of `null` and the config's global numbers.
     */
    fun numbersFor(config: EmergencyConfig, lat: Double?, lon: Double?): List<Pair<String?, Map<String, String>>> {
        // `abs(x) <= MAX` is false for NaN and Infinity, true for all finite values.
        val real = lat != null && lon != null && abs(lat) <= Double.MAX_VALUE && abs(lon) <= Double.MAX_VALUE
        // Edges are inclusive, so a point on a border shared by two countries yields both groups.
        // A country whose boxes overlap still appears once.
        val matched = if (real) config.countries.filter { country -> country.areas.any { a ->
            lat!! >= a[0] && lat <= a[2] && lon!! >= a[1] && lon <= a[3]
        } } else emptyList()
        // The global numbers are used only when no country matches and are never added to matched
        // ones.
        return matched.map { Pair(it.name, it.numbers) }
            .ifEmpty { listOf(Pair(null, config.numbers)) }
    }
}
