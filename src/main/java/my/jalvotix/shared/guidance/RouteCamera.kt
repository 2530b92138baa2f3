/*
 * Bundles a latitude, longitude and `at` value, compared by value as a data class.
 */
package my.jalvotix.shared.guidance

data class RouteCamera(val lat: Double, val lon: Double, val at: Double)
