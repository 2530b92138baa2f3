/*
 * Two serializable input kinds, Gps and Camera, each carrying a lowercase wire string.
 */
package my.jalvotix.shared.earn

import kotlinx.serialization.Serializable

@Serializable
enum class Input(val wire: String) {
    Gps("gps"),
    Camera("camera");
}
