/*
 * Checks at construction that degrees is 0, 90, 180 or 270, so every instance holds one of those
 * four values. Equality and hashing use degrees alone.
 */
package unnamed;

/** A value class representing an image orientation in degrees. */
public final class Orientation implements ImageAttribute {

    public final int degrees;

    public Orientation(int degrees) {
        Require.checkArgument(
                "Unsupported orientation",
                degrees == 0 || degrees == 90 || degrees == 180 || degrees == 270);
        this.degrees = degrees;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Orientation)) {
            return false;
        }
        Orientation otherOrientation = (Orientation) other;
        return this.degrees == otherOrientation.degrees;
    }

    public final int hashCode() {
        // 527 is 17 × 31, so the hash is 527 plus degrees. For example, 90 gives 617.
        return Integer.hashCode(degrees) + 527;
    }

    public final String toString() {
        return "Orientation= " + degrees;
    }
}
