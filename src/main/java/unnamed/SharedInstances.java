/*
 * Exposes one shared SharedInstances object and one empty OptionSet, both created at class
 * initialization.
 */
package unnamed;

public final class SharedInstances {
    public static final SharedInstances INSTANCE;
    public static final OptionSet EMPTY_OPTIONS;

    static {
        INSTANCE = new SharedInstances();
        EMPTY_OPTIONS = new OptionSet();
    }
}
