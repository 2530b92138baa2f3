/*
 * Identifies a camera by a non-empty list of IDs plus an optional compat ID. Construction rejects
 * an empty list. Equality and hashing cover both fields, treating a null compat ID as a value. The
 * single-ID accessor throws unless exactly one ID is held.
 */
package unnamed;

import java.util.ArrayList;

public final class CameraIdentifier {

    public final ArrayList cameraIds;
    public final CompatCameraId compatId;

    public CameraIdentifier(ArrayList cameraIds, CompatCameraId compatId) {
        this.cameraIds = cameraIds;
        this.compatId = compatId;
        // The check runs after assignment on the list as it is stored. Later changes to that list
        // are not checked again.
        Checks.checkArgument("Camera ID set cannot be empty.", !cameraIds.isEmpty());
    }

    /**
     * Valid only when exactly one ID is held, and returns that ID cast to String.
     */
    public final String getInternalId2() {
        Checks.checkState(
                "getInternalId() is only available for single-camera identifiers.",
                cameraIds.size() == 1);
        return (String) ListUtils.first(cameraIds);
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CameraIdentifier)) return false;
        CameraIdentifier other = (CameraIdentifier) obj;
        return cameraIds.equals(other.cameraIds)
                && ExceptionReporter.equalsNullable(compatId, other.compatId);
    }

    public final int hashCode() {
        // The list hash is multiplied by 31 and the compat hash added, with null adding 0. This
        // keeps hashCode consistent with equalsNullable in equals.
        int result = cameraIds.hashCode() * 31;
        CompatCameraId id = compatId;
        return result + (id != null ? id.hashCode() : 0);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CameraIdentifier{cameraIds=");
        // The IDs are joined with commas, so IDs "0" and "1" print as 0,1.
        sb.append(ListUtils.join(cameraIds, ",", null, null, null, 62));
        String suffix = "";
        if (compatId != null) {
            suffix = ", compatId=" + compatId;
        }
        return StringConcat.finish(sb, suffix, '}');
    }
}
