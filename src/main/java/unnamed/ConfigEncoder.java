package unnamed;

public final class ConfigEncoder implements ObjectEncoder {
    public static final ConfigEncoder INSTANCE = new ConfigEncoder();

    @Override // unnamed.ObjectEncoder
    public final void encode(Object obj, Object obj2) {
        if (obj == null) {
            ((EncodingContext) obj2).getClass();
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        Class<FieldAnnotation> cls = FieldAnnotation.class;
        DefaultPolicy policy = DefaultPolicy.DEFAULT;
        EncoderRegistry.initCache(EncoderRegistry.put(cls, new EncoderConfig(1, policy)));
    }
}
