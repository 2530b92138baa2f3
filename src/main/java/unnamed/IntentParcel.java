/*
 * Wraps one PendingIntent as a Parcelable. writeToParcel writes the intent as field 1 between an
 * opened and a closed object header. CREATOR is a shared ParcelCreator built with the argument 19.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentParcel extends ParcelableBase {

    public static final Parcelable.Creator<IntentParcel> CREATOR = new ParcelCreator(19);

    public final PendingIntent pendingIntent;

    public IntentParcel(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // finishObjectHeader needs the value returned here, so the two calls must bracket every
        // field write.
        int beginObjectHeader = ParcelWriter.beginObjectHeader(20293, out);
        ParcelWriter.writeParcelable(out, 1, this.pendingIntent, flags);
        ParcelWriter.finishObjectHeader(beginObjectHeader, out);
    }
}
