package org.maplibre.maplibregl;

import org.maplibre.android.offline.OfflineRegion;

import io.flutter.plugin.common.MethodChannel.Result;

public final class OfflineRegionCallbackRunnable implements Runnable {
  public final int type;
  public final Result manager;
  public final OfflineRegion[] regions;
  public final long regionId;
  /**
   * Holds a RegionCallback when type is 0 and a metadata String otherwise. run casts by type, so
   * payload and type must stay paired.
   */
  public final Object payload;

  public OfflineRegionCallbackRunnable(OfflineRegion[] regions, long regionId,
                                OfflineManagerUtils.RegionCallback callback, Result manager) {
    this.type = 0;
    this.regions = regions;
    this.regionId = regionId;
    this.payload = callback;
    this.manager = manager;
  }

  /**
   * This manager-first constructor always sets type 1 and stores the metadata as the payload.
   */
  public OfflineRegionCallbackRunnable(Result manager, OfflineRegion[] regions, long regionId,
                                final String metadata) {
    this.type = 1;
    this.manager = manager;
    this.regions = regions;
    this.regionId = regionId;
    this.payload = metadata;
  }

  @Override
  public final void run() {
    switch (type) {
      case 0: {
        OfflineManagerUtils.RegionCallback payload = (OfflineManagerUtils.RegionCallback) this.payload;
        Result manager = this.manager;
        OfflineManagerUtils.withRegion(regions, regionId, payload, manager);
        break;
      }
      default: {
        String payload = (String) this.payload;
        OfflineManagerUtils.updateMetadata(manager, regions, regionId, payload);
      }
    }
  }
}
