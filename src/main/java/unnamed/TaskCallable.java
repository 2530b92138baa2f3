/*
 * Wraps a target object as a Callable, with the kind field deciding how the target is interpreted
 * when called.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class TaskCallable implements Callable {
    public final int kind;
    public final Object target;

    public TaskCallable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object call() {
        // Kind 0 runs a Runnable and returns null; 1 and 2 serialize the value of a FirstRequest
        // or SecondRequest with Serializers.DEFAULT; any other kind treats the target as a
        // ThirdRequest. A mismatched target throws ClassCastException.
        switch (this.kind) {
            case 0:
                ((Runnable) this.target).run();
                return null;
            case 1: {
                FirstRequest request = (FirstRequest) this.target;
                return Serializers.DEFAULT.serialize(request.value);
            }
            case 2: {
                SecondRequest request = (SecondRequest) this.target;
                return Serializers.DEFAULT.serialize(request.value);
            }
            default: {
                ThirdRequest request = (ThirdRequest) this.target;
                return Serializers.DEFAULT.serialize(request.value);
            }
        }
    }
}
