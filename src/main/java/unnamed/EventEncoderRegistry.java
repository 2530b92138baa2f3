/*
 * Exposes one shared encoder instance and, when the class is first initialized, registers four
 * configuration entries for MapMessage with EncoderRegistry.
 */
package unnamed;

public final class EventEncoderRegistry implements ObjectEncoder {
    public static final EventEncoderRegistry INSTANCE;

    static {
        INSTANCE = new EventEncoderRegistry();
        // The four entries differ only in their index, 1 through 4, and all use
        // EncodingPolicy.DEFAULT; INSTANCE is assigned before they are registered.
        EncoderRegistry.register(EncoderRegistry.configureEntry(MapMessage.class, new EncoderConfigEntry(1, EncodingPolicy.DEFAULT)));
        EncoderRegistry.register(EncoderRegistry.configureEntry(MapMessage.class, new EncoderConfigEntry(2, EncodingPolicy.DEFAULT)));
        EncoderRegistry.register(EncoderRegistry.configureEntry(MapMessage.class, new EncoderConfigEntry(3, EncodingPolicy.DEFAULT)));
        EncoderRegistry.register(EncoderRegistry.configureEntry(MapMessage.class, new EncoderConfigEntry(4, EncodingPolicy.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object output) {
        if(value == null) {
            EncodingContext context = (EncodingContext)output;
            throw null;
        }

        throw new ClassCastException();
    }
}
