// Stand-in for the map SDK's native offline database (Robolectric shadows), which can't load here:
// regions kept in memory with their definition and metadata. With no tile server, a region's
// download makes no progress; its status counts nothing yet.
package org.maplibre.standin;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegionDefinition;
import org.maplibre.android.offline.OfflineRegionStatus;
import org.maplibre.android.storage.FileSource;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class StandInOfflineDatabase {
  private static final List<OfflineRegion> REGIONS = new ArrayList<>();
  private static long nextId = 1;

  private StandInOfflineDatabase() {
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

    @Resetter
    public static void reset() {
      REGIONS.clear();
      nextId = 1;
    }
  }

  @Implements(OfflineRegion.class)
  public static class ShadowOfflineRegion {
    @RealObject private OfflineRegion real;

    @Implementation
    protected void deleteOfflineRegion(OfflineRegion.OfflineRegionDeleteCallback callback) {
      REGIONS.remove(real);
      callback.onDelete();
    }

    @Implementation
    protected void updateOfflineRegionMetadata(byte[] metadata, OfflineRegion.OfflineRegionUpdateMetadataCallback callback) {
      callback.onUpdate(metadata);
    }

    @Implementation
    protected void getOfflineRegionStatus(OfflineRegion.OfflineRegionStatusCallback callback) {
      callback.onStatus(ReflectionHelpers.callConstructor(OfflineRegionStatus.class,
          ClassParameter.from(int.class, OfflineRegion.STATE_INACTIVE), ClassParameter.from(long.class, 0L),
          ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 0L),
          ClassParameter.from(long.class, 0L), ClassParameter.from(boolean.class, false)));
    }
  }
}
