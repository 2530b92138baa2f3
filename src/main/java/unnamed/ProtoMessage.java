/*
 * Protobuf-lite message type with one int field and two string fields, which the message runtime
 * drives through dynamicMethod.
 */
package unnamed;

public final class ProtoMessage extends GeneratedMessageLite {
    /**
     * Shared default instance, registered when the class loads and returned by the
     * default-instance requests.
     */
    private static final ProtoMessage defaultInstance = new ProtoMessage();
    private int count_;
    private String name_ = "";
    private String label_ = "";

    @Override // unnamed.GeneratedMessageLite
    public final Object dynamicMethod(int method, GeneratedMessageLite other) {
        // The method code is shifted down by one. Code 1 returns byte 1, code 3 returns message
        // info built on the default instance, code 4 returns a new empty message, code 5 wraps the
        // default instance and code 6 returns it directly; code 2 and unknown codes return null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                Object[] objects = {"", "", ""};
                return new RawMessageInfo(defaultInstance, "", objects);
            case 3:
                return new ProtoMessage();
            case 4:
                return new DefaultInstanceWrapper(defaultInstance);
            case 5:
                return defaultInstance;
        }
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(ProtoMessage.class, defaultInstance);
    }
}
