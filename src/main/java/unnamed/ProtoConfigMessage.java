package unnamed;

public final class ProtoConfigMessage extends r56 implements ea6 {
    private static final ProtoConfigMessage DEFAULT_INSTANCE;

    static {
        ProtoConfigMessage defaultInstance = new ProtoConfigMessage();
        DEFAULT_INSTANCE = defaultInstance;
        r56.h(ProtoConfigMessage.class, defaultInstance);
    }

    private boolean enabled_;
    private gs5 settings_;
    private int bitField0_;

    @Override
    public final Object m(int i, r56 message) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] initialStates = new Object[]{
                        "",
                        "",
                        ""
                };
                return new mb6(DEFAULT_INSTANCE, "", initialStates);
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
