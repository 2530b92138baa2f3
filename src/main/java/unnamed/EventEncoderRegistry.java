package unnamed;

public final class EventEncoderRegistry implements ObjectEncoder {
    public static final EventEncoderRegistry INSTANCE;

    static {
        INSTANCE = new EventEncoderRegistry();
        Class<MapMessage> messageClass = MapMessage.class;
        EncoderRegistry.register(EncoderRegistry.configureEntry(messageClass, new EncoderConfigEntry(1, EncodingPolicy.DEFAULT)));
        Class<MapMessage> messageClass2 = MapMessage.class;
        EncoderRegistry.register(EncoderRegistry.configureEntry(messageClass2, new EncoderConfigEntry(2, EncodingPolicy.DEFAULT)));
        Class<MapMessage> messageClass3 = MapMessage.class;
        EncoderRegistry.register(EncoderRegistry.configureEntry(messageClass3, new EncoderConfigEntry(3, EncodingPolicy.DEFAULT)));
        Class<MapMessage> messageClass4 = MapMessage.class;
        EncoderRegistry.register(EncoderRegistry.configureEntry(messageClass4, new EncoderConfigEntry(4, EncodingPolicy.DEFAULT)));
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
