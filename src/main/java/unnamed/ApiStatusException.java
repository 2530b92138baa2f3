/*
 * Wraps a Google Play services Status as an ApiException subclass.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public final class ApiStatusException extends ApiException {
    public ApiStatusException(Status status) {
        super(status);
    }
}
