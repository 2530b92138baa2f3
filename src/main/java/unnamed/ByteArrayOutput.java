/*
 * Growable byte buffer where bytes holds the storage and length counts the valid prefix, so
 * toByteArray returns a copy trimmed to length.
 */
package unnamed;

import java.util.Arrays;

public final class ByteArrayOutput extends OutputBuffer {
    public byte[] bytes;
    public int length;

    @Override // unnamed.OutputBuffer
    public final int size() {
        return this.length;
    }

    @Override // unnamed.OutputBuffer
    public final Object toByteArray() {
        return Arrays.copyOf(this.bytes, this.length);
    }

    @Override // unnamed.OutputBuffer
    public final void ensureCapacity(int minCapacity) {
        byte[] current = this.bytes;
        if (current.length < minCapacity) {
            int doubled = current.length * 2;
            // Grows to at least double the old size: a 16-byte array asked for 20 becomes 32, but
            // asked for 40 becomes 40; an empty array takes minCapacity directly.
            this.bytes = Arrays.copyOf(current, minCapacity < doubled ? doubled : minCapacity);
        }
    }
}
