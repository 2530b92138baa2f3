/*
 * Protocol buffer lite message with four int fields and one string field, whose behavior is
 * supplied through dynamicMethod; the string starts empty, and a default instance is registered
 * with GeneratedMessageLite when the class loads.
 */
package unnamed;

public final class LiteMessage extends GeneratedMessageLite {
    private static final LiteMessage DEFAULT_INSTANCE;
    // Fields are read reflectively by name.
    private int zbd;
    private int zbe;
    private int zbf;
    private int zbg;
    private String zbh;

    public LiteMessage() {
        this.zbh = "";
    }

    static {
        LiteMessage messageOrBuilder = new LiteMessage();
        DEFAULT_INSTANCE = messageOrBuilder;
        GeneratedMessageLite.registerDefaultInstance(LiteMessage.class, messageOrBuilder);
    }

    @Override
    public final Object dynamicMethod(int method, GeneratedMessageLite other) {
        // Method ids start at 1, so id 1 maps to case 0; for example id 4 returns a new empty
        // message, id 6 the shared default instance, and ids outside 1 through 6 return null.
        int internalKind = method - 1;
        switch (internalKind) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2: {
                Object[] info = {"", "", EnumVerifiers.FIRST_ENUM_VERIFIER, "", EnumVerifiers.SECOND_ENUM_VERIFIER, "", ""};
                return new RawMessageInfo(LiteMessage.DEFAULT_INSTANCE, "", info);
            }
            case 3:
                return new LiteMessage();
            case 4:
                return new LiteMessageBuilder(LiteMessage.DEFAULT_INSTANCE);
            case 5:
                return LiteMessage.DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
