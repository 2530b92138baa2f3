package org.maplibre.maplibregl;

import org.maplibre.android.offline.OfflineRegion;

import unnamed.ResultHandler;

public final class OfflineRegionCallbackRunnable implements Runnable {
  public final int type;
  public final ResultHandler manager;
  public final OfflineRegion[] regions;
  public final long regionId;
  /**
   * Holds a RegionCallback when type is 0 and a metadata String otherwise. run casts by type, so
   * payload and type must stay paired.
   */
  public final Object payload;

  public OfflineRegionCallbackRunnable(OfflineRegion[] regions, long regionId,
                                OfflineManagerUtils.RegionCallback callback, ResultHandler manager) {
    this.type = 0;
    this.regions = regions;
    this.regionId = regionId;
    this.payload = callback;
    this.manager = manager;
  }

  /**
   * This manager-first constructor always sets type 1 and stores the metadata as the payload.
   */
  public OfflineRegionCallbackRunnable(ResultHandler manager, OfflineRegion[] regions, long regionId,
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
        ResultHandler manager = this.manager;
        OfflineManagerUtils$15.reportRegion(regions, regionId, payload, manager);
        break;
      }
      default: {
        String payload = (String) this.payload;
        OfflineManagerUtils$9.reportRegion(manager, regions, regionId, payload);
      }
    }
  }
}
