/*
 * Contract for objects that can be reset and can handle a Uri for a CallbackTarget.
 */
package unnamed;

import android.net.Uri;

public interface UriCallback {
    void reset();

    boolean handleUri(Uri uri, CallbackTarget target, boolean z);
}
