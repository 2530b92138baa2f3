/*
 * Exposes one of two RoutingPack.PackRouter methods as an ObjectFunction, binding a fixed key and
 * passing the argument on as a PackArgument.
 */
package my.jalvotix.drive_earn.engine;

import unnamed.ObjectFunction;
import unnamed.PackArgument;

public final class RoutingPackAdapter implements ObjectFunction {
    private final String key;
    private final int branch;

    @Override
    public final Object invoke(Object argument) {
        // Branch 0 selects primary; any other value selects fallback.
        switch (this.branch) {
            case 0:
                return RoutingPack.PackRouter.primary(this.key, (PackArgument) argument);
            default:
                return RoutingPack.PackRouter.fallback(this.key, (PackArgument) argument);
        }
    }

    public RoutingPackAdapter(String key, int branch) {
        this.branch = branch;
        this.key = key;
    }
}
