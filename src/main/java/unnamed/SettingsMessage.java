/*
 * Protocol buffer lite message holding a value holder and two DefaultValue fields behind a
 * presence bitfield. dynamicMethod serves the runtime's numbered requests, and the default
 * instance is registered when the class loads.
 */
package unnamed;

public final class SettingsMessage extends GeneratedMessageLite {
    private static final SettingsMessage DEFAULT_INSTANCE;
    private int bitField0_;
    private ValueHolder value_;
    /**
     * Both DefaultValue fields start as DefaultValues.EMPTY instead of null.
     */
    private DefaultValue defaultValue_ = DefaultValues.EMPTY;
    private DefaultValue defaultValueCopy_ = DefaultValues.EMPTY;

    static {
        SettingsMessage message = new SettingsMessage();
        DEFAULT_INSTANCE = message;
        GeneratedMessageLite.registerDefaultInstance(SettingsMessage.class, message);
    }

    @Override
    public final Object dynamicMethod(int method, GeneratedMessageLite other) {
        // Method 1 yields byte 1, 3 a schema referencing ChildMessage and ChildEnum, 4 a new
        // message, 5 a DefaultInstanceWrapper over the default, and 6 the default itself; 2 and
        // anything else give null.
        int step = method - 1;
        if(step == 0) {
            return (byte)1;
        }

        if(step == 2) {
            return new RawMessageInfo(SettingsMessage.DEFAULT_INSTANCE, "", new Object[]{"", "", "", ChildMessage.class, "", ChildEnum.class});
        }

        if(step == 3) {
            return new SettingsMessage();
        }

        if(step == 4) {
            return new DefaultInstanceWrapper(SettingsMessage.DEFAULT_INSTANCE);
        }

        if(step == 5) {
            return SettingsMessage.DEFAULT_INSTANCE;
        }

        return null;
    }
}
