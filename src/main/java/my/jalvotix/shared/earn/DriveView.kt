/*
 * Two-value view choice; kotlinx.serialization encodes each constant by its name.
 */
package my.jalvotix.shared.earn

import kotlinx.serialization.Serializable

@Serializable
enum class DriveView { Map, Camera }
