/*
 * Loading the class builds one DefaultProvider from a fresh ProviderConfig and keeps no reference
 * to it.
 */
package unnamed;

public final class DefaultProvider extends ProviderBase {
    public DefaultProvider(ProviderConfig config) {
        super(config);
    }

    static {
        new DefaultProvider(new ProviderConfig());
    }
}
