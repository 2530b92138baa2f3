/*
 * Packs many one-argument callbacks into a single Function1 class, picking the behaviour by the id
 * fixed at construction. Ids 0 to 24 forward the argument to MapHostApi static methods and 26 to
 * OfflineDownloadEvents, while 25, 27 and 28 are handled inline. Every other id, negatives
 * included, goes to OnPhoneRoutesKt.registerRoutes. An instance always takes the same branch, so
 * the caller must pass the argument type that branch casts to, or invoke throws
 * ClassCastException.
 */
package unnamed;

import java.util.Map;

import kotlin.Result;
import kotlin.Unit;

import my.jalvotix.shared.net.OnPhoneRoutesKt;

import org.maplibre.maplibregl.MapHostApi;
import org.maplibre.maplibregl.OfflineDownloadEvents;

public final class HostApiDispatcher implements Function1 {
    /**
     * Selects the switch branch in invoke and never changes after construction.
     */
    public final int id;

    public HostApiDispatcher(int id) {
        this.id = id;
    }

    @Override // unnamed.Function1
    public final Object invoke(Object obj) {
        switch (this.id) {
            case 0:
                return MapHostApi.E0(obj);
            case 1:
                return MapHostApi.S0(obj);
            case 2:
                return MapHostApi.n0(obj);
            case 3:
                return MapHostApi.W0(obj);
            case 4:
                return MapHostApi.s0(obj);
            case 5:
                return MapHostApi.l0(obj);
            case 6:
                return MapHostApi.r0(obj);
            case 7:
                return MapHostApi.M0(obj);
            case 8:
                return MapHostApi.h(obj);
            case 9:
                return MapHostApi.n(obj);
            case 10:
                return MapHostApi.v0(obj);
            case 11:
                return MapHostApi.U0(obj);
            case 12:
                return MapHostApi.b(obj);
            case 13:
                return MapHostApi.d1(obj);
            case 14:
                return MapHostApi.Q0(obj);
            case 15:
                return MapHostApi.r(obj);
            case 16:
                return MapHostApi.x(obj);
            case 17:
                return MapHostApi.j(obj);
            case 18:
                return MapHostApi.d(obj);
            case 19:
                return MapHostApi.I(obj);
            case 20:
                return MapHostApi.D0(obj);
            case 21:
                return MapHostApi.t(obj);
            case 22:
                return MapHostApi.I0(obj);
            case 23:
                return MapHostApi.D(obj);
            case 24:
                return MapHostApi.q(obj);
            case 25: {
                // Formats a map entry as an indented "key = value" line; byte arrays are joined element by element.
                Map.Entry entry = (Map.Entry) obj;
                Object value = entry.getValue();
                // Only byte arrays are joined with ", " separators; any other value, null
                // included, goes through String.valueOf, so a null value prints as "null".
                String valueText = value instanceof byte[] ? ArrayFormatting.joinToString((byte[]) value, ", ", null, 56)
                        : String.valueOf(entry.getValue());
                // The key must be an EntryKey or the cast throws; for example, a key named "mode"
                // with value 3 builds "  mode = 3".
                return StringConcat.appendAll(new StringBuilder("  "), ((EntryKey) entry.getKey()).name, " = ", valueText);
            }
            case 26:
                return OfflineDownloadEvents.a((Result) obj);
            case 27: {
                // Marks the state as finished and clears the started and running flags, returning
                // Unit because the callback has no result.
                FlagState state = (FlagState) obj;
                state.started = false;
                state.running = false;
                state.finished = true;
                return Unit.INSTANCE;
            }
            case 28:
                // No-op callback that ignores its argument.
                return Unit.INSTANCE;
            default:
                // Reached by every id outside 0 to 28, so the argument must be a RouteBuilder.
                return OnPhoneRoutesKt.registerRoutes((RouteBuilder) obj);
        }
    }
}
