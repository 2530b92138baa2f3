// Stand-in for the map SDK's R class, which an Android build generates from the SDK's resources:
// the resources the map view reads, pointed at framework resources of the same kind.
package org.maplibre.android;

public final class R {
  private R() {
  }

  public static final class string {
    public static final int maplibre_mapActionDescription = android.R.string.untitled;
    public static final int maplibre_compassContentDescription = android.R.string.untitled;
    public static final int maplibre_attributionsIconContentDescription = android.R.string.untitled;
  }

  public static final class drawable {
    public static final int maplibre_compass_icon = android.R.drawable.ic_menu_compass;
    public static final int maplibre_info_bg_selector = android.R.drawable.ic_dialog_info;
    public static final int maplibre_logo_icon = android.R.drawable.ic_menu_mapmode;
    public static final int maplibre_logo_helmet = android.R.drawable.ic_menu_mapmode;
    public static final int maplibre_rounded_corner = android.R.drawable.btn_default;
  }

  public static final class color {
    public static final int maplibre_blue = android.R.color.holo_blue_light;
    public static final int maplibre_gray = android.R.color.darker_gray;
    public static final int maplibre_gray_dark = android.R.color.darker_gray;
  }

  public static final class dimen {
    public static final int maplibre_four_dp = android.R.dimen.app_icon_size;
    public static final int maplibre_eight_dp = android.R.dimen.app_icon_size;
    public static final int maplibre_ninety_two_dp = android.R.dimen.app_icon_size;
    public static final int maplibre_angular_velocity_multiplier = android.R.dimen.app_icon_size;
    public static final int maplibre_density_constant = android.R.dimen.app_icon_size;
    public static final int maplibre_minimum_angled_scale_speed = android.R.dimen.app_icon_size;
    public static final int maplibre_minimum_angular_velocity = android.R.dimen.app_icon_size;
    public static final int maplibre_minimum_move_threshold = android.R.dimen.app_icon_size;
    public static final int maplibre_minimum_scale_span_when_rotating = android.R.dimen.app_icon_size;
    public static final int maplibre_minimum_scale_speed = android.R.dimen.app_icon_size;
    public static final int maplibre_minimum_scale_velocity = android.R.dimen.app_icon_size;
  }
}
