// Stand-in for Play services' fused location provider, which this phone lacks: a Robolectric shadow of
// LocationServices (robolectric.properties instruments com.google.android.gms.location) whose client
// hands on the fixes the phone's location service gets from GPS, as the fused provider does. It has
// the members the map's location engine calls: getLastLocation, and requestLocationUpdates and
// removeLocationUpdates with a LocationCallback.
package host;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {
  @Implementation
  protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    LocationManager manager = context.getSystemService(LocationManager.class);
    Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    return (FusedLocationProviderClient) Proxy.newProxyInstance(
        FusedLocationProviderClient.class.getClassLoader(), new Class<?>[] {FusedLocationProviderClient.class},
        (proxy, method, args) -> {
          String call = method.getName() + Arrays.toString(Arrays.stream(method.getParameterTypes()).map(Class::getSimpleName).toArray());
          try {
            switch (call) {
              case "getLastLocation[]":
                return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
              case "requestLocationUpdates[LocationRequest, LocationCallback, Looper]": {
                LocationRequest request = (LocationRequest) args[0];
                LocationCallback callback = (LocationCallback) args[1];
                LocationListener listener = listeners.computeIfAbsent(callback,
                    it -> fix -> it.onLocationResult(LocationResult.create(List.of(fix))));
                // Only the request's minimum update interval and distance reach the phone's
                // service here; Play services also honors its priority and its own interval.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getMinUpdateIntervalMillis(),
                    request.getMinUpdateDistanceMeters(), listener, (Looper) args[2]);
                return Tasks.forResult(null);
              }
              case "removeLocationUpdates[LocationCallback]": {
                LocationListener listener = listeners.remove((LocationCallback) args[0]);
                if (listener != null) manager.removeUpdates(listener);
                return Tasks.forResult(null);
              }
              case "equals[Object]":
                return proxy == args[0];
              case "hashCode[]":
                return System.identityHashCode(proxy);
              case "toString[]":
                return "fused location client";
              // Any other client method, such as getCurrentLocation or the Executor and
              // PendingIntent forms of requestLocationUpdates, throws here, where Play services
              // implements them.
              default:
                throw new UnsupportedOperationException(call);
            }
          } catch (SecurityException e) {
            return Tasks.forException(e);
          }
        });
  }
}
