package org.maplibre.maplibregl;

import org.maplibre.android.offline.OfflineRegion;

import io.flutter.plugin.common.MethodChannel.Result;

public final class OfflineRegionCountRunnable implements Runnable {
  public final int type;
  public final Result manager;
  public final long sizeLimit;
  public final OfflineRegion[] regions;

  public OfflineRegionCountRunnable(Result manager, OfflineRegion[] regions, long sizeLimit) {
    this.type = 0;
    this.manager = manager;
    this.regions = regions;
    this.sizeLimit = sizeLimit;
  }

  /**
   * Only the argument order picks the constructor. Regions first sets type 1, and manager first
   * sets type 0.
   */
  public OfflineRegionCountRunnable(OfflineRegion[] regions, long sizeLimit, Result manager) {
    this.type = 1;
    this.regions = regions;
    this.sizeLimit = sizeLimit;
    this.manager = manager;
  }

  @Override
  public final void run() {
    // Type 0 deletes the region, and any other value reports its status.
    switch (type) {
      case 0:
        OfflineManagerUtils.deleteRegion(manager, regions, sizeLimit);
        break;
      default:
        OfflineManagerUtils.reportStatus(manager, regions, sizeLimit);
    }
  }
}
