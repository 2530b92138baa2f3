package unnamed;

public final class DefaultFlags extends FlagGroup {
    public static final DefaultFlags INSTANCE = new DefaultFlags();
    public static final int FLAGS;

    static {
        // Base mask with both excluded bit groups cleared.
        FLAGS = ~(FlagConstants.secondExcluded | FlagConstants.firstExcluded) & FlagConstants.baseMask;
    }

    @Override
    public final int getFLAGS() {
        return FLAGS;
    }
}
