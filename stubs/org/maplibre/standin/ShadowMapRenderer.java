// Stand-in for the map SDK's GL renderer (Robolectric shadow): the map view gets a
// StandInMapRenderer in place of a GL surface renderer.
package org.maplibre.standin;

import android.content.Context;

import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.renderer.MapRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MapRenderer.class)
public class ShadowMapRenderer {
  @Implementation
  protected static MapRenderer create(MapLibreMapOptions options, Context context, Runnable onSurfaceCreated) {
    return new StandInMapRenderer(context, onSurfaceCreated);
  }
}
