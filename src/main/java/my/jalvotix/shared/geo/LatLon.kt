/*
 * A point as latitude and longitude in degrees, compared by value as a data class.
 */
package my.jalvotix.shared.geo

data class LatLon(val lat: Double, val lon: Double)
