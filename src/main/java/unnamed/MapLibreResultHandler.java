/*
 * Routes a Kotlin Result to one of thirty static callbacks on MapLibreMapHostApi.Companion, chosen
 * by an integer id and always paired with the same MapLibreHost. Each instance is bound to one
 * host and one id at construction, so this single class can stand in for many distinct handlers.
 * invoke casts its argument, selects the callback through the switch and returns whatever that
 * callback returns.
 */
package unnamed;

import kotlin.Result;

import org.maplibre.maplibregl.MapLibreMapHostApi;

public final class MapLibreResultHandler implements Invokable {
    /**
     * Fixed at construction; values 0 to 28 each map to their own callback, and any other value
     * falls through to the default branch.
     */
    public final int id;
    /**
     * Passed unchanged as the first argument to every callback.
     */
    public final MapLibreHost host;

    public MapLibreResultHandler(MapLibreHost mapLibreHost, int id) {
        this.id = id;
        this.host = mapLibreHost;
    }

    @Override
    public final Object invoke(Object obj) {
        // Read once into a local so that every branch passes the same host reference.
        MapLibreHost mapLibreHost = this.host;
        // Callers must pass a Result; any other object fails this cast with ClassCastException
        // before a callback runs.
        Result result = (Result) obj;
        switch (this.id) {
            case 0:
                return MapLibreMapHostApi.Companion.w1(mapLibreHost, result);
            case 1:
                return MapLibreMapHostApi.Companion.Z0(mapLibreHost, result);
            case 2:
                return MapLibreMapHostApi.Companion.p0(mapLibreHost, result);
            case 3:
                // For example, a handler built with id 3 calls g1 with its host and the result,
                // and returns g1's value.
                return MapLibreMapHostApi.Companion.g1(mapLibreHost, result);
            case 4:
                return MapLibreMapHostApi.Companion.j(mapLibreHost, result);
            case 5:
                return MapLibreMapHostApi.Companion.z0(mapLibreHost, result);
            case 6:
                return MapLibreMapHostApi.Companion.X(mapLibreHost, result);
            case 7:
                return MapLibreMapHostApi.Companion.a(mapLibreHost, result);
            case 8:
                return MapLibreMapHostApi.Companion.q(mapLibreHost, result);
            case 9:
                return MapLibreMapHostApi.Companion.J0(mapLibreHost, result);
            case 10:
                return MapLibreMapHostApi.Companion.x1(mapLibreHost, result);
            case 11:
                return MapLibreMapHostApi.Companion.g(mapLibreHost, result);
            case 12:
                return MapLibreMapHostApi.Companion.u(mapLibreHost, result);
            case 13:
                return MapLibreMapHostApi.Companion.K1(mapLibreHost, result);
            case 14:
                return MapLibreMapHostApi.Companion.A0(mapLibreHost, result);
            case 15:
                return MapLibreMapHostApi.Companion.H1(mapLibreHost, result);
            case 16:
                return MapLibreMapHostApi.Companion.G1(mapLibreHost, result);
            case 17:
                return MapLibreMapHostApi.Companion.t0(mapLibreHost, result);
            case 18:
                return MapLibreMapHostApi.Companion.l1(mapLibreHost, result);
            case 19:
                return MapLibreMapHostApi.Companion.d2(mapLibreHost, result);
            case 20:
                return MapLibreMapHostApi.Companion.y0(mapLibreHost, result);
            case 21:
                return MapLibreMapHostApi.Companion.P(mapLibreHost, result);
            case 22:
                return MapLibreMapHostApi.Companion.v0(mapLibreHost, result);
            case 23:
                return MapLibreMapHostApi.Companion.V(mapLibreHost, result);
            case 24:
                return MapLibreMapHostApi.Companion.y(mapLibreHost, result);
            case 25:
                return MapLibreMapHostApi.Companion.R0(mapLibreHost, result);
            case 26:
                return MapLibreMapHostApi.Companion.Y1(mapLibreHost, result);
            case 27:
                return MapLibreMapHostApi.Companion.E0(mapLibreHost, result);
            case 28:
                return MapLibreMapHostApi.Companion.b1(mapLibreHost, result);
            // Reached for id 29 and for any id outside 0 to 28, including negative ones.
            default:
                return MapLibreMapHostApi.Companion.a1(mapLibreHost, result);
        }
    }
}
