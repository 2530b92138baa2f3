/*
 * Adapts the MapLibre snapshotter's ready and error callbacks to static handlers on
 * MapLibreMapController. One instance serves as both listener types for a single snapshot request.
 * Each callback forwards the stored controller, snapshotter and Flutter result along with the
 * snapshot or the error text.
 */
package org.maplibre.maplibregl;

import org.maplibre.android.snapshotter.MapSnapshot;
import org.maplibre.android.snapshotter.MapSnapshotter;

import io.flutter.plugin.common.MethodChannel.Result;

public final class SnapshotCallbacks implements MapSnapshotter.SnapshotReadyCallback, MapSnapshotter.ErrorHandler {
  public final MapLibreMapController controller;
  public final MapSnapshotter snapshotter;
  /**
   * This is the Flutter result that the controller's handlers answer for this snapshot.
   */
  public final Result callback;

  public SnapshotCallbacks(MapLibreMapController controller, MapSnapshotter snapshotter, Result callback) {
    this.controller = controller;
    this.snapshotter = snapshotter;
    this.callback = callback;
  }

  @Override
  public void onSnapshotReady(MapSnapshot snapshot) {
    MapLibreMapController.handleSnapshotReady(controller, snapshotter, callback, snapshot);
  }

  @Override
  public void onError(String error) {
    MapLibreMapController.handleSnapshotError(controller, snapshotter, callback, error);
  }
}
