/*
 * Protobuf-lite message holding a flag, a gs5 field and presence bits. A default instance is
 * registered at class load so the runtime can find it by class.
 */
package unnamed;

public final class ProtoConfigMessage extends GeneratedMessageLite implements ea6 {
    private static final ProtoConfigMessage DEFAULT_INSTANCE;

    static {
        ProtoConfigMessage defaultInstance = new ProtoConfigMessage();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(ProtoConfigMessage.class, defaultInstance);
    }

    private boolean enabled_;
    private gs5 settings_;
    private int bitField0_;

    @Override
    public final Object dynamicMethod(int method, GeneratedMessageLite other) {
        // Codes are shifted down by one: code 1 returns 1, 3 a RawMessageInfo, 4 a fresh message,
        // 5 an hm6 over the default, 6 the default; other codes return null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = new Object[]{
                        "",
                        "",
                        ""
                };
                return new RawMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new ProtoConfigMessage();
            case 4:
                return new hm6(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }

        return null;
    }
}
