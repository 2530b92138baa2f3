package unnamed;

public final class MapEventEncoderRegistry implements ObjectEncoder {
    public static final MapEventEncoderRegistry INSTANCE;

    static {
        INSTANCE = new MapEventEncoderRegistry();
        Class<EventMessage> messageClass = EventMessage.class;
        EncoderRegistry.register(EncoderRegistry.configure(messageClass, new EncoderConfig(1, DefaultPolicy.DEFAULT)));
        Class<EventMessage> messageClass2 = EventMessage.class;
        EncoderRegistry.register(EncoderRegistry.configure(messageClass2, new EncoderConfig(2, DefaultPolicy.DEFAULT)));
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
