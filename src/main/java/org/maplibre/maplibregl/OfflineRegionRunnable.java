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
    // Type 0 reports through OfflineManagerUtils$1. Every other value, not only 1, falls through
    // to OfflineManagerUtils$8.
    switch (type) {
      case 0:
        OfflineManagerUtils$1.reportRegions(manager, regions);
        break;
      default:
        OfflineManagerUtils$8.reportRegions(manager, regions);
    }
  }
}
