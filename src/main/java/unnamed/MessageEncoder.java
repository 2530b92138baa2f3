/*
 * Exposes one shared encoder instance; loading the class also registers, through yd4, an m06 entry
 * built from yz5 and j06.DEFAULT.
 */
package unnamed;

public final class MessageEncoder implements n53 {
    public static final MessageEncoder INSTANCE;

    static {
        INSTANCE = new MessageEncoder();
        yd4.y(yd4.r(m06.class, new yz5(1, j06.DEFAULT)));
    }

    @Override
    public void encode(final Object obj, final Object context) {
        if (obj == null) {
            o53 encoderParams = (o53) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
