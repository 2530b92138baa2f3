/*
 * Defers one offline-region call until the runnable is run. The constructor captures the Flutter
 * result, context, region definition, metadata and event sink, and run passes them unchanged to
 * one of three OfflineManagerUtils methods, chosen by the integer type.
 */
package org.maplibre.maplibregl;

import android.content.Context;

import org.maplibre.android.offline.OfflineRegionDefinition;

import io.flutter.plugin.common.MethodChannel.Result;

public final class OfflineDownloadRunnable implements Runnable {
  /**
   * Selects the call made in run: 0 calls downloadRegion, 1 calls onRegionCreated, and any other
   * value, negative included, calls onRegionError.
   */
  public final int type;
  public final Result result;
  public final Context context;
  public final OfflineRegionDefinition regionDefinition;
  public final OfflineDownloadEvents events;
  public final String metadata;

  public OfflineDownloadRunnable(Result result, Context context, OfflineRegionDefinition regionDefinition,
                          String metadata, OfflineDownloadEvents events, int type) {
    this.type = type;
    this.result = result;
    this.context = context;
    this.regionDefinition = regionDefinition;
    this.metadata = metadata;
    this.events = events;
  }

  @Override
  public final void run() {
    switch (type) {
      case 0:
        OfflineManagerUtils.downloadRegion(result, context, regionDefinition, metadata, events);
        break;
      case 1:
        OfflineManagerUtils.onRegionCreated(result, context, regionDefinition, metadata, events);
        break;
      default:
        OfflineManagerUtils.onRegionError(result, context, regionDefinition, metadata, events);
    }
  }
}
