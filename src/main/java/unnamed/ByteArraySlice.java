package unnamed;

/**
 * An implementation of {@link ArrayBackedBytes} that allows operations on an offset of {@code byte[]}
 * without a copy.
 */
public final class ByteArraySlice extends ArrayBackedBytes {

    public final int offset;
   public final int length;

    /**
     * @param offset Start of the slice in {@code byteString}
     * @param length The size of the slice
     */
    public ByteArraySlice(byte[] byteString, int offset, int length) {
        super(byteString);
        int byteArraySize = byteString.length;
        // Requires offset + length to fit within the array. Example: offset 2 and length 3 on 8
        // bytes covers indices 2 to 4.
        Bounds.checkRange(offset, offset + length, byteArraySize);
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final int getOffset() {
        return offset;
    }

    @Override
    public final byte byteAt(int index) {
        // The index is slice-relative. It is checked against length, then shifted by offset.
        Bounds.checkIndex(index, length);
        return bytes[offset + index];
    }

    @Override
    public final byte unsafeByteAt(int index) {
        // No bounds check here, so callers must keep the index below length.
        return bytes[offset + index];
    }

    @Override
    public final int getLength() {
        return length;
    }

    @Override
    public final void copyTo(int sourceOffset, int targetOffset, int numberToCopy, byte[] target) {
        // sourceOffset is slice-relative. Only System.arraycopy checks bounds, and it checks
        // against the whole backing array.
        System.arraycopy(
                bytes, offset + sourceOffset, target, targetOffset, numberToCopy);
    }
}
