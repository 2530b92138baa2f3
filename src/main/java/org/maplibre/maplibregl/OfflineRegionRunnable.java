package org.maplibre.maplibregl;

import org.maplibre.android.offline.OfflineRegion;

import io.flutter.plugin.common.MethodChannel.Result;

public final class OfflineRegionRunnable implements Runnable {
  public final int type;
  public final Result manager;
  public final OfflineRegion[] regions;

  public OfflineRegionRunnable(Result manager, OfflineRegion[] regions, int type) {
    this.type = type;
    this.manager = manager;
    this.regions = regions;
  }

  @Override
  public final void run() {
    // Type 0 reports listed regions, every other value, not only 1, merged ones, both as a JSON list.
    switch (type) {
      case 0:
        OfflineManagerUtils.reportRegions(manager, regions);
        break;
      default:
        OfflineManagerUtils.reportRegions(manager, regions);
    }
  }
}
