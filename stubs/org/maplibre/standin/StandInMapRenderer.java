// Stand-in for the map SDK's GL renderer, which needs the native library and a GL surface: a
// plain view whose surface counts as ready at once, so the map view sets up its map.
package org.maplibre.standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.maplibre.android.maps.renderer.MapRenderer;

public final class StandInMapRenderer extends MapRenderer {
  private final View view;
  private RenderingRefreshMode mode = RenderingRefreshMode.WHEN_DIRTY;

  public StandInMapRenderer(Context context, Runnable onSurfaceCreated) {
    super(context, null);
    view = new View(context);
    new Handler(Looper.getMainLooper()).post(onSurfaceCreated);
  }

  @Override
  public View getView() {
    return view;
  }

  @Override
  public void setRenderingRefreshMode(RenderingRefreshMode mode) {
    this.mode = mode;
  }

  @Override
  public RenderingRefreshMode getRenderingRefreshMode() {
    return mode;
  }

  @Override
  public void requestRender() {
  }

  /** Runs renderer-thread work at once: there is no render thread. */
  @Override
  public void queueEvent(Runnable runnable) {
    runnable.run();
  }

  @Override
  public void waitForEmpty() {
  }
}
