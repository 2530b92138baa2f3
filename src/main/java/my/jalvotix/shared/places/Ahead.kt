package my.jalvotix.shared.places

/** A pack place ahead of the projected position: the place and how far ahead it is (m). */
data class Ahead(val place: AlongPlace, val meters: Int)
