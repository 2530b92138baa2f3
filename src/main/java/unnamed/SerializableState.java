/*
 * Serializable StateBase built with 0, whose transient cache is never serialized.
 */
package unnamed;

import java.io.Serializable;

public final class SerializableState extends StateBase implements Serializable {

    public transient StateCache cache;

    public SerializableState() {
        super(0);
    }
}
