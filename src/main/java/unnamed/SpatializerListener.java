/*
 * Listens for Android Spatializer state changes and asks the owning AudioEffectsOwner to refresh
 * when spatialization is enabled or disabled, or becomes available or unavailable.
 */
package unnamed;

import android.media.Spatializer;
import android.media.Spatializer$OnSpatializerStateChangedListener;

public final class SpatializerListener implements Spatializer$OnSpatializerStateChangedListener {
    public final AudioEffectsOwner owner;

    public SpatializerListener(AudioEffectsOwner audioEffectsOwner) {
        this.owner = audioEffectsOwner;
    }

    @Override // android.media.Spatializer$OnSpatializerStateChangedListener
    public final void onSpatializerEnabledChanged(Spatializer spatializer, boolean enabled) {
        // The new flag is not passed on, and both callbacks make the same refresh call, so the
        // owner cannot tell which change happened.
        this.owner.refresh();
    }

    @Override // android.media.Spatializer$OnSpatializerStateChangedListener
    public final void onSpatializerAvailableChanged(Spatializer spatializer, boolean available) {
        this.owner.refresh();
    }
}
