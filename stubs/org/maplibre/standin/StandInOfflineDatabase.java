// Stand-in for the map SDK's native offline database (Robolectric shadows), which can't load here:
// regions kept in memory with their definition and metadata, and a tile table. A region's download
// stores each tile its bounds touch at each zoom level of its range (with no tile server, as an
// empty entry), one a turn of the main loop, reporting its status to the region's observer; the
// status counts the region's tiles and those stored. The ambient cache holds nothing fetched.
package org.maplibre.standin;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegionDefinition;
import org.maplibre.android.offline.OfflineRegionStatus;
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition;
import org.maplibre.android.storage.FileSource;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class StandInOfflineDatabase {
  private static final List<OfflineRegion> REGIONS = new ArrayList<>();
  /** The tile table: an entry for each stored tile, by style URL and z/x/y. */
  private static final Map<String, byte[]> TILES = new HashMap<>();
  private static long nextId = 1;

  private StandInOfflineDatabase() {
  }

  private static double mercatorY(double latitude) {
    double sin = Math.sin(Math.toRadians(latitude));
    return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
  }

  /** The first and last tile column and row that the region's bounds touch at zoom level [z]. */
  private static int[] tileRange(OfflineTilePyramidRegionDefinition definition, int z) {
    int last = (1 << z) - 1;
    return new int[] {
        Math.max(0, (int) Math.floor((definition.getBounds().getLonWest() + 180) / 360 * (1 << z))),
        Math.min(last, (int) Math.floor((definition.getBounds().getLonEast() + 180) / 360 * (1 << z))),
        Math.max(0, (int) Math.floor(mercatorY(definition.getBounds().getLatNorth()) * (1 << z))),
        Math.min(last, (int) Math.floor(mercatorY(definition.getBounds().getLatSouth()) * (1 << z)))};
  }

  /** The zoom levels whose tiles show the region over its zoom range. */
  private static int[] levels(OfflineTilePyramidRegionDefinition definition) {
    return new int[] {(int) Math.floor(definition.getMinZoom()),
        (int) Math.floor(Math.min(definition.getMaxZoom(), org.maplibre.android.constants.MapLibreConstants.MAXIMUM_ZOOM))};
  }

  private static long tileCount(OfflineRegion region) {
    OfflineTilePyramidRegionDefinition definition = (OfflineTilePyramidRegionDefinition) region.getDefinition();
    long count = 0;
    for (int z = levels(definition)[0]; z <= levels(definition)[1]; z++) {
      int[] range = tileRange(definition, z);
      count += (long) Math.max(0, range[1] - range[0] + 1) * Math.max(0, range[3] - range[2] + 1);
    }
    return count;
  }

  /** The key of the region's tile number [index], counted level by level, row by row. */
  private static String tileKey(OfflineRegion region, long index) {
    OfflineTilePyramidRegionDefinition definition = (OfflineTilePyramidRegionDefinition) region.getDefinition();
    for (int z = levels(definition)[0]; ; z++) {
      int[] range = tileRange(definition, z);
      long columns = range[1] - range[0] + 1;
      long size = columns * (range[3] - range[2] + 1);
      if (index < size) {
        return definition.getStyleURL() + " " + z + "/" + (range[0] + index % columns) + "/" + (range[2] + index / columns);
      }
      index -= size;
    }
  }

  @Implements(OfflineManager.class)
  public static class ShadowOfflineManager {
    @Implementation
    protected void createOfflineRegion(FileSource fileSource, OfflineRegionDefinition definition, byte[] metadata,
        OfflineManager.CreateOfflineRegionCallback callback) {
      OfflineRegion region = ReflectionHelpers.callConstructor(OfflineRegion.class,
          ClassParameter.from(long.class, 0L), ClassParameter.from(FileSource.class, fileSource),
          ClassParameter.from(long.class, nextId++), ClassParameter.from(OfflineRegionDefinition.class, definition),
          ClassParameter.from(byte[].class, metadata));
      REGIONS.add(region);
      callback.onCreate(region);
    }

    @Implementation
    protected void listOfflineRegions(FileSource fileSource, OfflineManager.ListOfflineRegionsCallback callback) {
      callback.onList(REGIONS.toArray(new OfflineRegion[0]));
    }

    /** Another database can't be read: there is no database format here. */
    @Implementation
    protected void mergeOfflineRegions(FileSource fileSource, String path, OfflineManager.MergeOfflineRegionsCallback callback) {
      callback.onError("Cannot read the offline database at " + path);
    }

    /** Nothing is fetched outside regions here, so the ambient cache is empty: there is nothing to clear. */
    @Implementation
    protected void nativeClearAmbientCache(OfflineManager.FileSourceCallback callback) {
      callback.onSuccess();
    }

    @Implementation
    protected void nativeInvalidateAmbientCache(OfflineManager.FileSourceCallback callback) {
      callback.onSuccess();
    }

    @Resetter
    public static void reset() {
      REGIONS.clear();
      TILES.clear();
      nextId = 1;
    }
  }

  @Implements(OfflineRegion.class)
  public static class ShadowOfflineRegion {
    @RealObject private OfflineRegion real;
    private OfflineRegion.OfflineRegionObserver observer;
    private int state = OfflineRegion.STATE_INACTIVE;
    private long stored;

    @Implementation
    protected void setOfflineRegionObserver(OfflineRegion.OfflineRegionObserver observer) {
      this.observer = observer;
    }

    @Implementation
    protected void setOfflineRegionDownloadState(int state) {
      boolean starting = this.state != OfflineRegion.STATE_ACTIVE && state == OfflineRegion.STATE_ACTIVE;
      this.state = state;
      if (starting) {
        new Handler(Looper.getMainLooper()).post(this::downloadNext);
      }
    }

    /** Stores the next tile and reports the status; the next turn goes on while the download is active. */
    private void downloadNext() {
      if (state != OfflineRegion.STATE_ACTIVE) {
        return;
      }
      long required = tileCount(real);
      if (stored < required) {
        TILES.put(tileKey(real, stored++), new byte[0]);
      }
      if (observer != null) {
        observer.onStatusChanged(status());
      }
      if (stored < required) {
        new Handler(Looper.getMainLooper()).post(this::downloadNext);
      }
    }

    private OfflineRegionStatus status() {
      return ReflectionHelpers.callConstructor(OfflineRegionStatus.class,
          ClassParameter.from(int.class, state), ClassParameter.from(long.class, stored),
          ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, stored), ClassParameter.from(long.class, 0L),
          ClassParameter.from(long.class, tileCount(real)), ClassParameter.from(boolean.class, true));
    }

    /** Removes the region and the tiles no other region holds. */
    @Implementation
    protected void deleteOfflineRegion(OfflineRegion.OfflineRegionDeleteCallback callback) {
      state = OfflineRegion.STATE_INACTIVE;
      REGIONS.remove(real);
      java.util.Set<String> kept = new java.util.HashSet<>();
      for (OfflineRegion other : REGIONS) {
        for (long i = 0; i < ((ShadowOfflineRegion) org.robolectric.shadow.api.Shadow.extract(other)).stored; i++) {
          kept.add(tileKey(other, i));
        }
      }
      for (long i = 0; i < stored; i++) {
        if (!kept.contains(tileKey(real, i))) {
          TILES.remove(tileKey(real, i));
        }
      }
      callback.onDelete();
    }

    @Implementation
    protected void updateOfflineRegionMetadata(byte[] metadata, OfflineRegion.OfflineRegionUpdateMetadataCallback callback) {
      callback.onUpdate(metadata);
    }

    @Implementation
    protected void getOfflineRegionStatus(OfflineRegion.OfflineRegionStatusCallback callback) {
      callback.onStatus(status());
    }
  }
}
