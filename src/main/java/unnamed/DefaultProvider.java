package unnamed;

public final class DefaultProvider extends ProviderBase {
    public DefaultProvider(ProviderConfig config) {
        super(config);
    }

    static {
        ProviderConfig config = new ProviderConfig();
        new DefaultProvider(config);
    }
}
