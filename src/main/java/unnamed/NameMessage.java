/*
 * Protocol buffer lite message with a kind, a name, a count and a presence bitfield. dynamicMethod
 * answers the runtime's numbered requests for metadata, new instances, a builder and the shared
 * default.
 */
package unnamed;

public final class NameMessage extends GeneratedMessageLite {
    private static final NameMessage DEFAULT_INSTANCE;
    private int bitField0_;
    private int kind_;
    private String name_;
    private int count_;

    static {
        NameMessage message = new NameMessage();
        DEFAULT_INSTANCE = message;
        // Registering here makes the default instance available to the runtime as soon as the
        // class is loaded.
        GeneratedMessageLite.registerDefaultInstance(NameMessage.class, message);
    }

    public NameMessage() {
        super();
        // Keeps name_ non-null on every new instance.
        this.name_ = "";
    }

    @Override
    public final Object dynamicMethod(int method, GeneratedMessageLite other) {
        // After subtracting one, method 1 returns byte 1, 3 the schema info, 4 a new message, 5 a
        // builder and 6 the default; 2 and any other value return null.
        int step = method - 1;
        if(step == 0) {
            return (byte)1;
        }

        if(step == 2) {
            return new RawMessageInfo(NameMessage.DEFAULT_INSTANCE, "", new Object[]{"", "", "", KindEnum.DEFAULT, ""});
        }

        if(step == 3) {
            return new NameMessage();
        }

        if(step == 4) {
            return new NameMessageBuilder(NameMessage.DEFAULT_INSTANCE);
        }

        if(step == 5) {
            return NameMessage.DEFAULT_INSTANCE;
        }

        return null;
    }
}
