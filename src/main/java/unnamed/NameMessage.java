package unnamed;

public final class NameMessage extends LiteMessage {
    private static final NameMessage DEFAULT_INSTANCE;
    private int bitField0_;
    private int kind_;
    private String name_;
    private int count_;

    static {
        NameMessage message = new NameMessage();
        DEFAULT_INSTANCE = message;
        LiteMessage.registerDefaultInstance(NameMessage.class, message);
    }

    public NameMessage() {
        super();
        this.name_ = "";
    }

    @Override
    public final Object dispatchMethod(int method, LiteMessage other) {
        int step = method - 1;
        if(step == 0) {
            return (byte)1;
        }

        if(step == 2) {
            MessageLayout info = new MessageLayout(NameMessage.DEFAULT_INSTANCE, "", new Object[]{"", "", "", KindEnum.DEFAULT, ""});
            return info;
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
