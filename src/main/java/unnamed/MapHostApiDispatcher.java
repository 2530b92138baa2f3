/*
 * Binds a MapHostApi, a string and a selector id; invoke forwards all three, with the call
 * context, to one of eight static MapHostApi methods chosen by the id.
 */
package unnamed;

import org.maplibre.maplibregl.MapHostApi;

public final class MapHostApiDispatcher implements Invokable {
    public final int id;
    public final MapHostApi api;
    public final String value;

    /**
     * The constructor takes the id last, unlike the field order, so check argument order when
     * adding call sites.
     */
    public MapHostApiDispatcher(MapHostApi api, String value, int id) {
        this.id = id;
        this.api = api;
        this.value = value;
    }

    @Override
    public final Object invoke(Object obj) {
        // Any argument that is not a CallContext fails here with ClassCastException before
        // anything is dispatched.
        CallContext context = (CallContext) obj;
        switch (this.id) {
            case 0:
                return MapHostApi.Z(api, value, context);
            case 1:
                return MapHostApi.p0(api, value, context);
            case 2:
                return MapHostApi.c0(api, value, context);
            case 3:
                return MapHostApi.a0(api, value, context);
            case 4:
                return MapHostApi.e0(api, value, context);
            case 5:
                return MapHostApi.Q(api, value, context);
            case 6:
                return MapHostApi.H0(api, value, context);
            // Catches 7 and every other id, including negative ones, so an out-of-range id still
            // dispatches to m.
            default:
                return MapHostApi.m(api, value, context);
        }
    }
}
