package org.maplibre.maplibregl;

import org.maplibre.android.offline.OfflineRegion;

import io.flutter.plugin.common.MethodChannel.Result;

public final class OfflineRegionCountRunnable implements Runnable {
  public final int type;
  public final Result result;
  public final long regionId;
  public final OfflineRegion[] regions;

  public OfflineRegionCountRunnable(Result result, OfflineRegion[] regions, long regionId) {
    this.type = 0;
    this.result = result;
    this.regions = regions;
    this.regionId = regionId;
  }

  /**
   * Only the argument order picks the constructor. Regions first sets type 1, and result first
   * sets type 0.
   */
  public OfflineRegionCountRunnable(OfflineRegion[] regions, long regionId, Result result) {
    this.type = 1;
    this.regions = regions;
    this.regionId = regionId;
    this.result = result;
  }

  @Override
  public final void run() {
    // Type 0 deletes the region, and any other value reports its status.
    switch (type) {
      case 0:
        OfflineManagerUtils.deleteRegion(result, regions, regionId);
        break;
      default:
        OfflineManagerUtils.reportStatus(result, regions, regionId);
    }
  }
}
