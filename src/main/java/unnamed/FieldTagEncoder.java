package unnamed;

public final class FieldTagEncoder implements ObjectEncoder {

    public static final FieldTagEncoder INSTANCE;

    public FieldTagEncoder() {
    }

    static {
        FieldTagEncoder encoder = new FieldTagEncoder();
        INSTANCE = encoder;

        Class<FieldTag> msgClass = FieldTag.class;
        DefaultPolicy mv = DefaultPolicy.DEFAULT;
        int fieldInt = 1;
        EncoderConfig encConfig = new EncoderConfig(fieldInt, mv);
        EncoderRegistry.register(
                EncoderRegistry.builderFor(msgClass,
                        encConfig)
        );
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // Always throws: NullPointerException for null input, ClassCastException otherwise.
        if (obj == null) {
            EncodingContext enc = (EncodingContext) obj2;

            throw null;
        }
        throw new ClassCastException();
    }
}
