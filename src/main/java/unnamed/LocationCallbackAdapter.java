/*
 * Adapts success and failure listeners to a location engine callback: failures pass straight
 * through, and a success result is cast to Location and handed with the callback to
 * GMSLocationEngine.a.
 */
package unnamed;

import android.location.Location;

import org.maplibre.android.location.engine.LocationEngineCallback;
import org.maplibre.maplibregl.GMSLocationEngine;

public final class LocationCallbackAdapter implements OnFailureListener, OnSuccessListener {
    public final LocationEngineCallback callback;

    public LocationCallbackAdapter(LocationEngineCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Exception e) {
        this.callback.onFailure(e);
    }

    @Override
    public void onSuccess(Object o) {
        Location location = (Location) o;
        GMSLocationEngine.a(callback, location);
    }
}
