/*
 * Provides a shared instance and, when the class loads, registers with EncoderRegistry an encoder
 * configuration for FieldTag built from config 1 and the default policy.
 */
package unnamed;

public final class FieldTagEncoder implements ObjectEncoder {

    public static final FieldTagEncoder INSTANCE;

    public FieldTagEncoder() {
    }

    static {
        INSTANCE = new FieldTagEncoder();

        // Registration runs once per class load, after INSTANCE has been assigned.
        EncoderRegistry.register(
                EncoderRegistry.builderFor(FieldTag.class,
                        new EncoderConfig(1, DefaultPolicy.DEFAULT))
        );
    }

    @Override
    public final void encode(Object obj, Object context) {
        // Always throws: NullPointerException for null input, ClassCastException otherwise.
        if (obj == null) {
            EncodingContext enc = (EncodingContext) context;

            throw null;
        }
        throw new ClassCastException();
    }
}
