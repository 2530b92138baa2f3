/*
 * Holds one shared ConfigEncoder instance; loading the class registers an encoder configuration
 * for FieldAnnotation with EncoderRegistry and passes the result to its cache setup.
 */
package unnamed;

public final class ConfigEncoder implements ObjectEncoder {
    public static final ConfigEncoder INSTANCE = new ConfigEncoder();

    @Override // unnamed.ObjectEncoder
    public final void encode(Object obj, Object context) {
        if (obj == null) {
            ((EncodingContext) context).getClass();
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        EncoderRegistry.initCache(EncoderRegistry.put(FieldAnnotation.class, new EncoderConfig(1, DefaultPolicy.DEFAULT)));
    }
}
