/*
 * Defers one offline-region operation until the runnable is run. Each constructor fixes both the
 * type and what the payload field holds, and run casts the payload back according to the type.
 * Type 0 passes a RegionCallback to withRegion, and type 1 passes a metadata string to
 * updateMetadata.
 */
package org.maplibre.maplibregl;

import org.maplibre.android.offline.OfflineRegion;

import io.flutter.plugin.common.MethodChannel.Result;

public final class OfflineRegionCallbackRunnable implements Runnable {
  public final int type;
  public final Result result;
  public final OfflineRegion[] regions;
  public final long regionId;
  /**
   * Holds a RegionCallback when type is 0 and a String when type is 1. The casts in run depend on
   * this pairing, which only the two constructors set up.
   */
  public final Object payload;

  /**
   * Putting the regions first and the callback before the result selects type 0.
   */
  public OfflineRegionCallbackRunnable(OfflineRegion[] regions, long regionId,
                                OfflineManagerUtils.RegionCallback callback, Result result) {
    this.type = 0;
    this.regions = regions;
    this.regionId = regionId;
    this.payload = callback;
    this.result = result;
  }

  /**
   * This result-first constructor always sets type 1 and stores the metadata as the payload.
   */
  public OfflineRegionCallbackRunnable(Result result, OfflineRegion[] regions, long regionId,
                                final String metadata) {
    this.type = 1;
    this.result = result;
    this.regions = regions;
    this.regionId = regionId;
    this.payload = metadata;
  }

  @Override
  public final void run() {
    switch (type) {
      case 0: {
        OfflineManagerUtils.RegionCallback callback = (OfflineManagerUtils.RegionCallback) this.payload;
        OfflineManagerUtils.withRegion(regions, regionId, callback, result);
        break;
      }
      // Only type 1 reaches this branch, because the constructors set no other values.
      default: {
        String metadata = (String) this.payload;
        OfflineManagerUtils.updateMetadata(result, regions, regionId, metadata);
      }
    }
  }
}
