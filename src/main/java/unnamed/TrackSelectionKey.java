/*
 * Orders track candidates by a role check first and, on a tie, by whether bit 0 of the format's
 * selection flags is set.
 */
package unnamed;

public final class TrackSelectionKey  implements Comparable {
    public final boolean isDefaultTrack;
    public final boolean isRoleMatch;

    public TrackSelectionKey(int roleFlags, TrackFormat format) {
        this.isDefaultTrack = (format.selectionFlags & 1) != 0;
        this.isRoleMatch = TrackUtil.hasRoleFlag(roleFlags, false);
    }

    @Override
    public final int compareTo(Object obj) {
        TrackSelectionKey other = (TrackSelectionKey)obj;
        // Expects another TrackSelectionKey; any other object fails the cast with
        // ClassCastException.
        return OrderingChain.INSTANCE.compareBoolean(this.isRoleMatch, other.isRoleMatch).compareBoolean(this.isDefaultTrack, other.isDefaultTrack).result();
    }
}
