package org.maplibre.maplibregl

import org.maplibre.android.location.LocationComponentOptions

/** The user-location puck's colours, accuracy circle and pulse, as ARGB ints. */
data class LocationPuckStyle(
  val fillColor: Int?,
  val bearingColor: Int?,
  val accuracyColor: Int?,
  val accuracyCircleEnabled: Boolean,
  val pulseEnabled: Boolean?,
  val pulseColor: Int?,
) {
  /** Sets what this style holds on [builder]; unset colours keep the builder's own. */
  fun applyTo(builder: LocationComponentOptions.Builder): LocationComponentOptions.Builder = builder.apply {
    fillColor?.let { foregroundTintColor(it) }
    bearingColor?.let { bearingTintColor(it) }
    accuracyColor?.let { accuracyColor(it) }
    // A hidden accuracy circle is a transparent one.
    if (!accuracyCircleEnabled) accuracyAlpha(0f)
    pulseEnabled?.let { pulseEnabled(it) }
    pulseColor?.let { pulseColor(it) }
  }

  companion object {
    @JvmStatic
    fun from(style: PgMyLocationStyle) = LocationPuckStyle(
      style.fillColor?.toInt(),
      style.bearingColor?.toInt(),
      style.accuracyColor?.toInt(),
      style.accuracyCircleEnabled,
      style.pulseEnabled,
      style.pulseColor?.toInt(),
    )
  }
}
