// Stand-in for the map gestures library's R class, which an Android build generates from its
// resources: its gesture thresholds, pointed at a framework dimension.
package org.maplibre.android.gestures;

public final class R {
  private R() {
  }

  public static final class dimen {
    public static final int mapbox_defaultMultiTapMovementThreshold = android.R.dimen.app_icon_size;
    public static final int mapbox_defaultScaleSpanSinceStartThreshold = android.R.dimen.app_icon_size;
    public static final int mapbox_defaultShovePixelThreshold = android.R.dimen.app_icon_size;
    public static final int mapbox_internalMinSpan23 = android.R.dimen.app_icon_size;
    public static final int mapbox_internalMinSpan24 = android.R.dimen.app_icon_size;
  }
}
