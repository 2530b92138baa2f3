// Stand-in for the map SDK's native map engine (Robolectric shadows), which can't load here: the
// style is kept in memory (its JSON or URL, layers in order with their properties and filters,
// sources with their data and feature state; a style JSON's own sources and layers are read from
// it), loads at once, and the camera is a stored position that moves at once, its zoom held within
// the min and max zoom. Nothing is drawn: rendered-feature queries find the point features of
// GeoJSON sources by their place on a flat, north-up Web Mercator screen; source queries give a
// GeoJSON source's features. A clustering GeoJSON source groups its points level by level, from
// its cluster max zoom down to 0, each item taking those within the cluster radius of it.
package org.maplibre.standin;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.constants.MapLibreConstants;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.style.layers.BackgroundLayer;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.ColorReliefLayer;
import org.maplibre.android.style.layers.FillExtrusionLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.HeatmapLayer;
import org.maplibre.android.style.layers.HillshadeLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonOptions;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.ImageSource;
import org.maplibre.android.style.sources.RasterDemSource;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.android.style.sources.TileSet;
import org.maplibre.android.style.sources.VectorSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Implements the map SDK's engine-backed classes as Robolectric shadows that share plain Java
 * state, with no native code involved. ShadowNativeMapView owns the style: it keeps the list of
 * layers, bottom layer first, and the sources keyed by id in the order they were added. Building a
 * source or layer, whether from style JSON or in a test, runs its shadow's initialize, which
 * records the ids. addSource then points the source's shadow back at the map, so a clustering
 * GeoJSON source can read the camera's zoom. Clusters are rebuilt from the GeoJSON text on every
 * query, so ids and levels always match the current data and zoom. Load and camera callbacks are
 * posted to the main looper, so they arrive only when a test runs that looper.
 */
public final class StandInMap {
  private static final Gson GSON = new Gson();
  private static final double TILE_SIZE = 512;
  private static final double EARTH_CIRCUMFERENCE = 40075016.686;

  private StandInMap() {
  }

  /** The map: style, layers, sources and camera. */
  @Implements(className = "org.maplibre.android.maps.NativeMapView")
  public static class ShadowNativeMapView {
    @RealObject private Object real;
    private String styleJson = "";
    private String styleUri = "";
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).bearing(0).tilt(0).build();
    private int width;
    private int height;
    private final Map<String, android.graphics.Bitmap> images = new HashMap<>();
    private JsonObject globalState = new JsonObject();
    private double minZoom = MapLibreConstants.MINIMUM_ZOOM;
    private double maxZoom = MapLibreConstants.MAXIMUM_ZOOM;

    /**
     * The engine reads a style JSON's sources and layers and reports a loaded style on the next turn
     * of the main loop; text that isn't a JSON object fails to load.
     */
    private void loadStyle() {
      layers.clear();
      sources.clear();
      images.clear();
      globalState = new JsonObject();
      try {
        if (!styleJson.isEmpty()) {
          readStyle(com.google.gson.JsonParser.parseString(styleJson).getAsJsonObject());
        }
      } catch (RuntimeException e) {
        new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(real, "onDidFailLoadingMap",
            ReflectionHelpers.ClassParameter.from(String.class, "The style could not be read: " + e.getMessage())));
        return;
      }
      new Handler(Looper.getMainLooper()).post(
          () -> ReflectionHelpers.callInstanceMethod(real, "onDidFinishLoadingStyle"));
    }

    /** The sources and layers in order; one that can't be read (an unknown type, a missing part) is left out. */
    private void readStyle(JsonObject style) {
      if (style.has("sources")) {
        for (Map.Entry<String, JsonElement> entry : style.getAsJsonObject("sources").entrySet()) {
          Source source = readable(() -> source(entry.getKey(), entry.getValue().getAsJsonObject()));
          if (source != null) {
            addSource(source);
          }
        }
      }
      if (style.has("layers")) {
        for (JsonElement spec : style.getAsJsonArray("layers")) {
          Layer layer = readable(() -> layer(spec.getAsJsonObject()));
          if (layer != null) {
            layers.add(layer);
          }
        }
      }
    }

    private static <T> T readable(java.util.function.Supplier<T> read) {
      try {
        return read.get();
      } catch (RuntimeException e) {
        return null;
      }
    }

    /** A source of the style JSON: geojson, vector, raster, raster-dem or image; null for another type. */
    private static Source source(String id, JsonObject spec) {
      String url = spec.has("url") ? spec.get("url").getAsString() : null;
      TileSet tiles = spec.has("tiles") ? new TileSet("2.1.0", GSON.fromJson(spec.get("tiles"), String[].class)) : null;
      int tileSize = spec.has("tileSize") ? spec.get("tileSize").getAsInt() : (int) TILE_SIZE;
      switch (spec.has("type") ? spec.get("type").getAsString() : "") {
        case "geojson":
          GeoJsonOptions options = new GeoJsonOptions();
          // Only these four GeoJSON options are read here; any other option in a style's GeoJSON
          // source, such as tolerance or buffer, is dropped, whereas the engine applies it.
          for (String name : new String[] {"cluster", "clusterRadius", "clusterMaxZoom", "maxzoom"}) {
            if (spec.has(name)) {
              options.put(name, name.equals("cluster") ? (Object) spec.get(name).getAsBoolean() : spec.get(name).getAsInt());
            }
          }
          JsonElement data = spec.get("data");
          if (data == null) {
            return new GeoJsonSource(id, options);
          }
          // Data given as a URL is never fetched here, so such a source has no features and finds
          // nothing in queries, unlike the engine, which downloads it.
          return data.isJsonPrimitive() ? new GeoJsonSource(id, java.net.URI.create(data.getAsString()), options)
              : new GeoJsonSource(id, data.toString(), options);
        case "vector":
          return tiles != null ? new VectorSource(id, tiles) : new VectorSource(id, url);
        case "raster":
          return tiles != null ? new RasterSource(id, tiles, tileSize) : new RasterSource(id, url, tileSize);
        case "raster-dem":
          return tiles != null ? new RasterDemSource(id, tiles, tileSize) : new RasterDemSource(id, url, tileSize);
        case "image":
          LatLng[] corners = new LatLng[4];
          for (int i = 0; i < 4; i++) {
            com.google.gson.JsonArray corner = spec.getAsJsonArray("coordinates").get(i).getAsJsonArray();
            corners[i] = new LatLng(corner.get(1).getAsDouble(), corner.get(0).getAsDouble());
          }
          return new ImageSource(id, new org.maplibre.android.geometry.LatLngQuad(corners[0], corners[1], corners[2],
              corners[3]), java.net.URI.create(url));
        default:
          return null;
      }
    }

    /** A layer of the style JSON with its source, source layer, zoom range, filter and properties. */
    private static Layer layer(JsonObject spec) {
      String id = spec.get("id").getAsString();
      String source = spec.has("source") ? spec.get("source").getAsString() : "";
      Layer layer;
      switch (spec.get("type").getAsString()) {
        case "background": layer = new BackgroundLayer(id); break;
        case "circle": layer = new CircleLayer(id, source); break;
        case "color-relief": layer = new ColorReliefLayer(id, source); break;
        case "fill-extrusion": layer = new FillExtrusionLayer(id, source); break;
        case "fill": layer = new FillLayer(id, source); break;
        case "heatmap": layer = new HeatmapLayer(id, source); break;
        case "hillshade": layer = new HillshadeLayer(id, source); break;
        case "line": layer = new LineLayer(id, source); break;
        case "raster": layer = new RasterLayer(id, source); break;
        case "symbol": layer = new SymbolLayer(id, source); break;
        default: return null;
      }
      ShadowLayer shadow = Shadow.extract(layer);
      if (spec.has("source-layer")) {
        shadow.sourceLayer = spec.get("source-layer").getAsString();
      }
      if (spec.has("minzoom")) {
        shadow.minZoom = spec.get("minzoom").getAsFloat();
      }
      if (spec.has("maxzoom")) {
        shadow.maxZoom = spec.get("maxzoom").getAsFloat();
      }
      shadow.filter = spec.get("filter");
      for (String part : new String[] {"layout", "paint"}) {
        if (spec.has(part)) {
          spec.getAsJsonObject(part).entrySet().forEach(e -> shadow.properties.put(e.getKey(), GSON.fromJson(e.getValue(), Object.class)));
        }
      }
      return layer;
    }

    @Implementation
    public void setStyleJson(String json) {
      styleJson = json;
      styleUri = "";
      loadStyle();
    }

    @Implementation
    public void setStyleUri(String uri) {
      // Nothing is fetched from the URI here, so the style loads with no sources or layers and
      // getStyleJson returns an empty string, whereas the engine downloads the style and reads it.
      styleUri = uri;
      styleJson = "";
      loadStyle();
    }

    @Implementation
    public String getStyleJson() {
      return styleJson;
    }

    @Implementation
    public String getStyleUri() {
      return styleUri;
    }

    @Implementation
    public List<Layer> getLayers() {
      return new ArrayList<>(layers);
    }

    @Implementation
    public Layer getLayer(String id) {
      return layers.stream().filter(l -> l.getId().equals(id)).findFirst().orElse(null);
    }

    @Implementation
    public void addLayer(Layer layer) {
      // A layer whose id is already in the style is added a second time here, whereas the engine
      // refuses it and the SDK throws CannotAddLayerException.
      layers.add(layer);
    }

    @Implementation
    public void addLayerBelow(Layer layer, String below) {
      Layer other = getLayer(below);
      layers.add(other == null ? layers.size() : layers.indexOf(other), layer);
    }

    @Implementation
    public void addLayerAbove(Layer layer, String above) {
      Layer other = getLayer(above);
      layers.add(other == null ? layers.size() : layers.indexOf(other) + 1, layer);
    }

    @Implementation
    public boolean removeLayer(String id) {
      return layers.remove(getLayer(id));
    }

    @Implementation
    public boolean removeLayer(Layer layer) {
      return layers.remove(layer);
    }

    @Implementation
    public List<Source> getSources() {
      return new ArrayList<>(sources.values());
    }

    @Implementation
    public Source getSource(String id) {
      return sources.get(id);
    }

    @Implementation
    public void addSource(Source source) {
      // A source with an id already in use replaces the old one here and keeps its place in the
      // order, whereas the engine refuses it and the SDK throws CannotAddSourceException.
      sources.put(source.getId(), source);
      ((ShadowSource) Shadow.extract(source)).map = this;
    }

    @Implementation
    public boolean removeSource(String id) {
      return sources.remove(id) != null;
    }

    @Implementation
    public CameraPosition getCameraPosition() {
      return camera;
    }

    /**
     * A null target or a negative zoom, pitch or bearing keeps the current value, as in the engine;
     * the zoom stays within the min and max zoom.
     */
    @Implementation
    public void jumpTo(LatLng target, double zoom, double pitch, double bearing, double[] padding) {
      // Unlike the engine, a jump here does not notify the map of a camera change; only easeTo and
      // flyTo post onCameraDidChange.
      camera = new CameraPosition.Builder()
          .target(target != null ? target : camera.target)
          .zoom(Math.max(minZoom, Math.min(maxZoom, zoom >= 0 ? zoom : camera.zoom)))
          .tilt(pitch >= 0 ? pitch : camera.tilt)
          .bearing(bearing >= 0 ? bearing : camera.bearing)
          .padding(padding != null ? padding : camera.padding)
          .build();
    }

    /** An animated move ends at once, and the map hears that the camera changed. */
    @Implementation
    public void easeTo(LatLng target, double zoom, double bearing, double pitch, double[] padding, long duration,
        boolean easing) {
      jumpTo(target, zoom, pitch, bearing, padding);
      new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(real, "onCameraDidChange",
          ReflectionHelpers.ClassParameter.from(boolean.class, true)));
    }

    @Implementation
    public void flyTo(LatLng target, double zoom, double bearing, double pitch, double[] padding, long duration) {
      easeTo(target, zoom, bearing, pitch, padding, duration, true);
    }

    @Implementation
    protected double nativeGetZoom() {
      return camera.zoom;
    }

    @Implementation
    protected double nativeGetBearing() {
      return camera.bearing;
    }

    @Implementation
    protected double nativeGetPitch() {
      return camera.tilt;
    }

    @Implementation
    protected LatLng nativeGetLatLng() {
      return camera.target;
    }

    /** A new zoom bound takes the camera into the range at once. */
    @Implementation
    protected void nativeSetMinZoom(double zoom) {
      minZoom = zoom;
      jumpTo(null, camera.zoom, -1, -1, null);
    }

    @Implementation
    protected void nativeSetMaxZoom(double zoom) {
      maxZoom = zoom;
      jumpTo(null, camera.zoom, -1, -1, null);
    }

    @Implementation
    protected double nativeGetMinZoom() {
      return minZoom;
    }

    @Implementation
    protected double nativeGetMaxZoom() {
      return maxZoom;
    }

    // The screen: a flat, north-up Web Mercator view of 512 dp tiles around the camera target.

    @Implementation
    protected void nativeResizeView(int width, int height) {
      this.width = width;
      this.height = height;
    }

    private double worldSize() {
      return TILE_SIZE * Math.pow(2, camera.zoom);
    }

    private static double mercatorY(double latitude) {
      double sin = Math.sin(Math.toRadians(latitude));
      return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Implementation
    protected android.graphics.PointF nativePixelForLatLng(double latitude, double longitude) {
      double world = worldSize();
      double x = ((longitude - camera.target.getLongitude()) / 360) * world + width / 2.0;
      double y = (mercatorY(latitude) - mercatorY(camera.target.getLatitude())) * world + height / 2.0;
      return new android.graphics.PointF((float) x, (float) y);
    }

    @Implementation
    protected LatLng nativeLatLngForPixel(float x, float y) {
      double world = worldSize();
      double longitude = camera.target.getLongitude() + (x - width / 2.0) / world * 360;
      double my = mercatorY(camera.target.getLatitude()) + (y - height / 2.0) / world;
      double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
      return new LatLng(latitude, longitude);
    }

    @Implementation
    protected void nativePixelsForLatLngs(double[] input, double[] output, float pixelRatio) {
      for (int i = 0; i + 1 < input.length; i += 2) {
        android.graphics.PointF point = nativePixelForLatLng(input[i], input[i + 1]);
        output[i] = point.x * pixelRatio;
        output[i + 1] = point.y * pixelRatio;
      }
    }

    /** The camera that shows [bounds] inside the view less the padding, north up. */
    @Implementation
    protected CameraPosition nativeGetCameraForLatLngBounds(org.maplibre.android.geometry.LatLngBounds bounds,
        double top, double left, double bottom, double right, double bearing, double pitch) {
      double north = mercatorY(bounds.getLatNorth());
      double south = mercatorY(bounds.getLatSouth());
      double spanX = (bounds.getLonEast() - bounds.getLonWest()) / 360;
      double spanY = south - north;
      double scale = Math.min((width - left - right) / (spanX * TILE_SIZE), (height - top - bottom) / (spanY * TILE_SIZE));
      double my = (north + south) / 2;
      LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))),
          (bounds.getLonEast() + bounds.getLonWest()) / 2);
      return new CameraPosition.Builder().target(center).zoom(Math.log(scale) / Math.log(2))
          .bearing(Math.max(bearing, 0)).tilt(Math.max(pitch, 0)).build();
    }

    @Implementation
    protected double nativeGetMetersPerPixelAtLatitude(double latitude, double zoom) {
      return EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude)) / (TILE_SIZE * Math.pow(2, zoom));
    }

    // Style images and global state.

    @Implementation
    protected void nativeAddImages(org.maplibre.android.maps.Image[] added) {
      for (org.maplibre.android.maps.Image image : added) {
        int w = ReflectionHelpers.getField(image, "width");
        int h = ReflectionHelpers.getField(image, "height");
        byte[] buffer = ReflectionHelpers.getField(image, "buffer");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(buffer));
        images.put(ReflectionHelpers.getField(image, "name"), bitmap);
      }
    }

    @Implementation
    protected android.graphics.Bitmap nativeGetImage(String name) {
      return images.get(name);
    }

    @Implementation
    protected void nativeRemoveImage(String name) {
      images.remove(name);
    }

    @Implementation
    protected void nativeSetGlobalStateProperty(String name, JsonElement value) {
      globalState.add(name, value);
    }

    @Implementation
    protected JsonObject nativeGetGlobalState() {
      return globalState.deepCopy();
    }

    /** The app adds no annotations (markers, shapes), so a tap finds none. */
    @Implementation
    protected long[] nativeQueryPointAnnotations(android.graphics.RectF box) {
      return new long[0];
    }

    @Implementation
    protected long[] nativeQueryShapeAnnotations(android.graphics.RectF box) {
      return new long[0];
    }

    /** What is drawn at [point]: point features within a touch's reach (12 dp). */
    @Implementation
    public List<Feature> queryRenderedFeatures(android.graphics.PointF point, String[] layerIds,
        org.maplibre.android.style.expressions.Expression filter) {
      float reach = 12 * pixelRatio();
      return queryRenderedFeatures(new android.graphics.RectF(point.x - reach, point.y - reach, point.x + reach,
          point.y + reach), layerIds, filter);
    }

    /**
     * The point features of the layers' GeoJSON sources (a clustering source's clusters and points at
     * the zoom) whose place on screen lies in [box], top layer first. Filters are expressions that only the engine evaluates: they are not applied.
     */
    @Implementation
    public List<Feature> queryRenderedFeatures(android.graphics.RectF box, String[] layerIds,
        org.maplibre.android.style.expressions.Expression filter) {
      List<String> wanted = layerIds == null || layerIds.length == 0 ? null : java.util.Arrays.asList(layerIds);
      List<Feature> found = new ArrayList<>();
      for (int i = layers.size() - 1; i >= 0; i--) {
        Layer layer = layers.get(i);
        if (wanted != null && !wanted.contains(layer.getId())) {
          continue;
        }
        Source source = sources.get(((ShadowLayer) Shadow.extract(layer)).sourceId);
        if (!(source instanceof GeoJsonSource)) {
          continue;
        }
        for (Feature feature : ((ShadowGeoJsonSource) Shadow.extract(source)).shown()) {
          if (feature.geometry() instanceof org.maplibre.geojson.Point) {
            org.maplibre.geojson.Point at = (org.maplibre.geojson.Point) feature.geometry();
            android.graphics.PointF onScreen = nativePixelForLatLng(at.latitude(), at.longitude());
            if (box.contains(onScreen.x * pixelRatio(), onScreen.y * pixelRatio())) {
              found.add(feature);
            }
          }
        }
      }
      return found;
    }

    private float pixelRatio() {
      return ReflectionHelpers.callInstanceMethod(real, "getPixelRatio");
    }
  }

  /** A layer's id, source, properties, filter and zoom range. */
  @Implements(Layer.class)
  public static class ShadowLayer {
    String id;
    String sourceId = "";
    String sourceLayer = "";
    final Map<String, Object> properties = new HashMap<>();
    JsonElement filter;
    float minZoom = 0;
    float maxZoom = 24;

    @Implementation
    protected String nativeGetId() {
      return id;
    }

    @Implementation
    protected String nativeGetSourceId() {
      return sourceId;
    }

    @Implementation
    protected String nativeGetSourceLayer() {
      return sourceLayer;
    }

    @Implementation
    protected void nativeSetSourceLayer(String sourceLayer) {
      this.sourceLayer = sourceLayer;
    }

    @Implementation
    protected void nativeSetLayoutProperty(String name, Object value) {
      properties.put(name, value);
    }

    @Implementation
    protected void nativeSetPaintProperty(String name, Object value) {
      properties.put(name, value);
    }

    @Implementation
    protected Object nativeGetVisibility() {
      Object value = properties.get("visibility");
      return value == null ? "visible" : value;
    }

    @Implementation
    protected void nativeSetFilter(Object[] filter) {
      this.filter = GSON.toJsonTree(filter);
    }

    @Implementation
    protected JsonElement nativeGetFilter() {
      return filter;
    }

    @Implementation
    protected float nativeGetMinZoom() {
      return minZoom;
    }

    @Implementation
    protected float nativeGetMaxZoom() {
      return maxZoom;
    }

    @Implementation
    protected void nativeSetMinZoom(float zoom) {
      minZoom = zoom;
    }

    @Implementation
    protected void nativeSetMaxZoom(float zoom) {
      maxZoom = zoom;
    }

    void init(String id, String sourceId) {
      this.id = id;
      this.sourceId = sourceId;
    }
  }

  @Implements(BackgroundLayer.class)
  public static class ShadowBackgroundLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String id) {
      init(id, "");
    }
  }

  @Implements(CircleLayer.class)
  public static class ShadowCircleLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String id, String sourceId) {
      init(id, sourceId);
    }
  }

  @Implements(ColorReliefLayer.class)
  public static class ShadowColorReliefLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String id, String sourceId) {
      init(id, sourceId);
    }
  }

  @Implements(FillExtrusionLayer.class)
  public static class ShadowFillExtrusionLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String id, String sourceId) {
      init(id, sourceId);
    }
  }

  @Implements(FillLayer.class)
  public static class ShadowFillLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String id, String sourceId) {
      init(id, sourceId);
    }
  }

  @Implements(HeatmapLayer.class)
  public static class ShadowHeatmapLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String id, String sourceId) {
      init(id, sourceId);
    }
  }

  @Implements(HillshadeLayer.class)
  public static class ShadowHillshadeLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String id, String sourceId) {
      init(id, sourceId);
    }
  }

  @Implements(LineLayer.class)
  public static class ShadowLineLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String id, String sourceId) {
      init(id, sourceId);
    }
  }

  @Implements(RasterLayer.class)
  public static class ShadowRasterLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String id, String sourceId) {
      init(id, sourceId);
    }
  }

  @Implements(SymbolLayer.class)
  public static class ShadowSymbolLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String id, String sourceId) {
      init(id, sourceId);
    }
  }

  /** A source's id, URL, map and per-feature state (keyed by source layer and feature id). */
  @Implements(Source.class)
  public static class ShadowSource {
    String id;
    String url;
    ShadowNativeMapView map;
    final Map<String, JsonObject> featureState = new HashMap<>();

    @Implementation
    protected String nativeGetId() {
      return id;
    }

    @Implementation
    protected String nativeGetAttribution() {
      return "";
    }

    @Implementation
    protected boolean nativeSetFeatureState(String sourceLayer, String featureId, JsonObject state) {
      JsonObject current = featureState.computeIfAbsent(sourceLayer + "/" + featureId, k -> new JsonObject());
      state.entrySet().forEach(e -> current.add(e.getKey(), e.getValue()));
      return true;
    }

    @Implementation
    protected JsonObject nativeGetFeatureState(String sourceLayer, String featureId) {
      JsonObject state = featureState.get(sourceLayer + "/" + featureId);
      return state == null ? new JsonObject() : state.deepCopy();
    }

    /** A key of one feature, all of one feature (null key), or every feature (null id). */
    @Implementation
    protected boolean nativeRemoveFeatureState(String sourceLayer, String featureId, String key) {
      if (featureId == null) {
        featureState.keySet().removeIf(k -> k.startsWith(sourceLayer + "/"));
      } else if (key == null) {
        featureState.remove(sourceLayer + "/" + featureId);
      } else if (featureState.containsKey(sourceLayer + "/" + featureId)) {
        featureState.get(sourceLayer + "/" + featureId).remove(key);
      }
      return true;
    }
  }

  /** A GeoJSON source's data as its text, its features, and its clusters when it clusters its points. */
  @Implements(GeoJsonSource.class)
  public static class ShadowGeoJsonSource extends ShadowSource {
    String data;
    private Map<?, ?> options = Collections.emptyMap();

    @Implementation
    protected void initialize(String id, Object options) {
      this.id = id;
      if (options instanceof Map) {
        this.options = (Map<?, ?>) options;
      }
    }

    private int option(String name, int fallback) {
      Object value = options.get(name);
      return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /** The features of the data: a collection's, one feature, or a bare geometry as a feature. */
    private List<Feature> features() {
      if (data == null) {
        return Collections.emptyList();
      }
      switch (com.google.gson.JsonParser.parseString(data).getAsJsonObject().get("type").getAsString()) {
        case "FeatureCollection":
          List<Feature> features = org.maplibre.geojson.FeatureCollection.fromJson(data).features();
          return features == null ? Collections.<Feature>emptyList() : features;
        case "Feature":
          return Collections.singletonList(Feature.fromJson(data));
        default:
          return Collections.singletonList(Feature.fromJson("{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + data + "}"));
      }
    }

    /** What the source shows at the map's zoom: its features, or a clustering source's items of that level. */
    List<Feature> shown() {
      if (!Boolean.TRUE.equals(options.get("cluster"))) {
        return features();
      }
      List<List<Item>> levels = cluster(new ArrayList<>());
      int zoom = (int) Math.floor(map == null ? 0 : map.camera.zoom);
      List<Feature> shown = new ArrayList<>();
      levels.get(Math.max(0, Math.min(levels.size() - 1, zoom))).forEach(item -> shown.add(item.feature()));
      return shown;
    }

    /**
     * The items of each zoom level, from 0 to the cluster max zoom and the level above it, where the
     * points stand alone. Going down a level, each item in turn takes the items left within the
     * cluster radius (in 1/512 of a tile) of it; two or more become a new cluster, added to [clusters].
     */
    private List<List<Item>> cluster(List<Item> clusters) {
      int maxZoom = option("clusterMaxZoom", option("maxzoom", 18) - 1);
      List<Item> items = new ArrayList<>();
      for (Feature feature : features()) {
        if (feature.geometry() instanceof Point) {
          items.add(new Item(feature));
        }
      }
      List<List<Item>> levels = new ArrayList<>(Collections.nCopies(maxZoom + 2, (List<Item>) null));
      levels.set(maxZoom + 1, items);
      for (int zoom = maxZoom; zoom >= 0; zoom--) {
        double radius = option("clusterRadius", 50) / (TILE_SIZE * Math.pow(2, zoom));
        List<Item> above = levels.get(zoom + 1);
        List<Item> level = new ArrayList<>();
        boolean[] taken = new boolean[above.size()];
        for (int i = 0; i < above.size(); i++) {
          if (taken[i]) {
            continue;
          }
          List<Item> group = new ArrayList<>();
          for (int j = i; j < above.size(); j++) {
            if (!taken[j] && Math.hypot(above.get(j).x - above.get(i).x, above.get(j).y - above.get(i).y) <= radius) {
              taken[j] = true;
              group.add(above.get(j));
            }
          }
          if (group.size() == 1) {
            level.add(group.get(0));
          } else {
            // Cluster ids here count from 1 in the order clusters are made, starting at the top
            // level, whereas the engine encodes them differently, so a test should read cluster_id
            // from a returned feature rather than predict it.
            Item made = new Item(clusters.size() + 1, zoom, group);
            clusters.add(made);
            level.add(made);
          }
        }
        levels.set(zoom, level);
      }
      return levels;
    }

    private Item cluster(Feature feature) {
      List<Item> clusters = new ArrayList<>();
      cluster(clusters);
      int id = feature.getNumberProperty("cluster_id").intValue();
      if (id < 1 || id > clusters.size()) {
        throw new IllegalArgumentException("No cluster with id " + id + " in source " + this.id + ".");
      }
      return clusters.get(id - 1);
    }

    /** As in rendered-feature queries, the filter is not applied. */
    @Implementation
    protected Feature[] querySourceFeatures(Object[] filter) {
      return shown().toArray(new Feature[0]);
    }

    @Implementation
    protected Feature[] nativeGetClusterChildren(Feature feature) {
      return cluster(feature).children.stream().map(Item::feature).toArray(Feature[]::new);
    }

    /** The points under the cluster, [offset] of them skipped, at most [limit]. */
    @Implementation
    protected Feature[] nativeGetClusterLeaves(Feature feature, long limit, long offset) {
      List<Feature> leaves = new ArrayList<>();
      cluster(feature).leaves(leaves);
      return leaves.stream().skip(offset).limit(limit).toArray(Feature[]::new);
    }

    /** The zoom at which the cluster parts into its children: the level above the one that made it. */
    @Implementation
    protected int nativeGetClusterExpansionZoom(Feature feature) {
      return cluster(feature).zoom + 1;
    }

    @Implementation
    protected void nativeSetGeoJsonString(String json) {
      data = json;
      url = null;
    }

    @Implementation
    protected void nativeSetUrl(String url) {
      this.url = url;
      data = null;
    }

    @Implementation
    protected String nativeGetUrl() {
      return url;
    }

    /** The source's GeoJSON text. */
    public String data() {
      return data;
    }
  }

  /** A point of a clustering source at a zoom level: a feature of its data, or a cluster of items. */
  private static final class Item {
    final double x;
    final double y;
    final Feature point;
    final int id;
    final int zoom;
    final List<Item> children;
    final int count;

    Item(Feature point) {
      Point at = (Point) point.geometry();
      x = (at.longitude() + 180) / 360;
      y = ShadowNativeMapView.mercatorY(at.latitude());
      this.point = point;
      id = 0;
      zoom = 0;
      children = Collections.emptyList();
      count = 1;
    }

    /** A cluster at the middle of its points. */
    Item(int id, int zoom, List<Item> children) {
      this.id = id;
      this.zoom = zoom;
      this.children = children;
      point = null;
      count = children.stream().mapToInt(c -> c.count).sum();
      x = children.stream().mapToDouble(c -> c.x * c.count).sum() / count;
      y = children.stream().mapToDouble(c -> c.y * c.count).sum() / count;
    }

    void leaves(List<Feature> into) {
      if (point != null) {
        into.add(point);
      }
      children.forEach(c -> c.leaves(into));
    }

    /** The point's feature, or the cluster's: its place, cluster id and point count. */
    Feature feature() {
      if (point != null) {
        return point;
      }
      JsonObject properties = new JsonObject();
      properties.addProperty("cluster", true);
      properties.addProperty("cluster_id", id);
      properties.addProperty("point_count", count);
      properties.addProperty("point_count_abbreviated",
          count >= 10000 ? Math.round(count / 1000.0) + "k" : count >= 1000 ? Math.round(count / 100.0) / 10.0 + "k" : "" + count);
      double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
      return Feature.fromGeometry(Point.fromLngLat(x * 360 - 180, latitude), properties, String.valueOf(id));
    }
  }

  @Implements(VectorSource.class)
  public static class ShadowVectorSource extends ShadowSource {
    @Implementation
    protected void initialize(String id, Object urlOrTileSet) {
      this.id = id;
      url = urlOrTileSet instanceof String ? (String) urlOrTileSet : null;
    }

    /** With no tile server, no tile of the source is loaded: nothing to find. */
    @Implementation
    protected Feature[] querySourceFeatures(String[] sourceLayers, Object[] filter) {
      return new Feature[0];
    }

    @Implementation
    protected String nativeGetUrl() {
      return url;
    }
  }

  @Implements(RasterSource.class)
  public static class ShadowRasterSource extends ShadowSource {
    @Implementation
    protected void initialize(String id, Object urlOrTileSet, int tileSize) {
      // The tile size is ignored here and by the raster-dem source below, whereas the engine uses
      // it to match tiles to zoom levels; a tile set leaves the URL null.
      this.id = id;
      url = urlOrTileSet instanceof String ? (String) urlOrTileSet : null;
    }

    @Implementation
    protected String nativeGetUrl() {
      return url;
    }
  }

  @Implements(RasterDemSource.class)
  public static class ShadowRasterDemSource extends ShadowSource {
    @Implementation
    protected void initialize(String id, Object urlOrTileSet, int tileSize) {
      this.id = id;
      url = urlOrTileSet instanceof String ? (String) urlOrTileSet : null;
    }

    @Implementation
    protected String nativeGetUrl() {
      return url;
    }
  }

  @Implements(ImageSource.class)
  public static class ShadowImageSource extends ShadowSource {
    @Implementation
    protected void initialize(String id, org.maplibre.android.geometry.LatLngQuad coordinates) {
      // The corner coordinates are dropped here, and no image is read, whereas the engine places
      // the image by its four corners.
      this.id = id;
    }
  }

  /** The snapshotter: with nothing drawn, a snapshot is a blank image of the asked size. */
  @Implements(org.maplibre.android.snapshotter.MapSnapshotter.class)
  public static class ShadowMapSnapshotter {
    @RealObject private org.maplibre.android.snapshotter.MapSnapshotter real;

    @Implementation
    protected void nativeStart() {
      org.maplibre.android.snapshotter.MapSnapshotter.Options options = ReflectionHelpers.getField(real, "options");
      android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
          Math.round(options.getWidth() * options.getPixelRatio()), Math.round(options.getHeight() * options.getPixelRatio()),
          android.graphics.Bitmap.Config.ARGB_8888);
      org.maplibre.android.snapshotter.MapSnapshot snapshot = ReflectionHelpers.callConstructor(
          org.maplibre.android.snapshotter.MapSnapshot.class,
          ReflectionHelpers.ClassParameter.from(long.class, 0L),
          ReflectionHelpers.ClassParameter.from(android.graphics.Bitmap.class, bitmap),
          ReflectionHelpers.ClassParameter.from(String[].class, new String[0]),
          ReflectionHelpers.ClassParameter.from(boolean.class, false),
          ReflectionHelpers.ClassParameter.from(boolean.class, false));
      // The snapshot is delivered synchronously, before start returns and without a turn of the
      // main loop, whereas the engine renders it in the background and delivers it later.
      ReflectionHelpers.callInstanceMethod(real, "onSnapshotReady",
          ReflectionHelpers.ClassParameter.from(org.maplibre.android.snapshotter.MapSnapshot.class, snapshot));
    }
  }
}
