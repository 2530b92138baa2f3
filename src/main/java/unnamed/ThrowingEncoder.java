package unnamed;

public final class ThrowingEncoder implements ValueEncoder {
    public static final ThrowingEncoder INSTANCE = new ThrowingEncoder();

    static {
        FieldDescriptors.build(FieldDescriptors.withProperty(EncodedField.class, new ProtoTag(1, IntEncoding.DEFAULT)));
    }

    // Never succeeds: null input throws NullPointerException, any other value is of the wrong type.
    @Override
    public final void encode(Object obj, Object context) {
        if (obj == null) {
            EncodingContext encodingContext = (EncodingContext) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
