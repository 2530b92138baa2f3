package org.maplibre.maplibregl;

import org.maplibre.android.offline.OfflineRegion;

import io.flutter.plugin.common.MethodChannel.Result;

public final class OfflineRegionRunnable implements Runnable {
  public final int type;
  public final Result result;
  public final OfflineRegion[] regions;

  public OfflineRegionRunnable(Result result, OfflineRegion[] regions, int type) {
    this.type = type;
    this.result = result;
    this.regions = regions;
  }

  @Override
  public final void run() {
    // Type 0 reports listed regions, every other value, not only 1, merged ones, both as a JSON list.
    switch (type) {
      case 0:
        OfflineManagerUtils.reportRegions(result, regions);
        break;
      default:
        OfflineManagerUtils.reportRegions(result, regions);
    }
  }
}
