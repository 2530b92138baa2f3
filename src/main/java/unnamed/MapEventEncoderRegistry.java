/*
 * Exposes one shared encoder instance and, on first class initialization, registers two
 * configurations for EventMessage with EncoderRegistry.
 */
package unnamed;

public final class MapEventEncoderRegistry implements ObjectEncoder {
    public static final MapEventEncoderRegistry INSTANCE;

    static {
        INSTANCE = new MapEventEncoderRegistry();
        // Indices 1 and 2 share DefaultPolicy.DEFAULT; INSTANCE is set before either registration
        // runs.
        EncoderRegistry.register(EncoderRegistry.configure(EventMessage.class, new EncoderConfig(1, DefaultPolicy.DEFAULT)));
        EncoderRegistry.register(EncoderRegistry.configure(EventMessage.class, new EncoderConfig(2, DefaultPolicy.DEFAULT)));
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
