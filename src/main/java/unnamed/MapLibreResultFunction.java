/*
 * Binds a host and a case number into a one-argument function. Its invoke casts the argument to
 * kotlin.Result and hands the host and that result to one of four MapLibreMapHostApi.Companion
 * methods, chosen by the case number.
 */
package unnamed;

import kotlin.Result;

import org.maplibre.maplibregl.MapLibreMapHostApi;

public final class MapLibreResultFunction implements Function1 {
    public final int id;
    public final MapLibreHost host;

    public MapLibreResultFunction(MapLibreHost mapLibreHost, int id) {
        this.id = id;
        this.host = mapLibreHost;
    }

    @Override // unnamed.Function1
    public final Object invoke(Object obj) {
        switch (this.id) {
            case 0:
                return MapLibreMapHostApi.Companion.a0(this.host, (Result) obj);
            case 1:
                return MapLibreMapHostApi.Companion.v1(this.host, (Result) obj);
            case 2:
                return MapLibreMapHostApi.Companion.s(this.host, (Result) obj);
            default:
                // Every id other than 0, 1 and 2, including negative ones, lands here.
                return MapLibreMapHostApi.Companion.I1(this.host, (Result) obj);
        }
    }
}
