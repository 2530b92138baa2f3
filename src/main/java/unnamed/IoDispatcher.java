/*
 * Dispatcher that passes every task to the shared scheduler, marking each dispatch with a true
 * first flag and setting the last flag only for dispatchYield.
 */
package unnamed;

public final class IoDispatcher extends TaskDispatcher {
    public static final IoDispatcher INSTANCE = new IoDispatcher();

    @Override
    public final void dispatch(DispatchContext context, Runnable runnable) {
        SchedulerHolder.INSTANCE.scheduler.dispatch(runnable, true, false);
    }

    @Override
    public final void dispatchYield(DispatchContext context, Runnable runnable) {
        SchedulerHolder.INSTANCE.scheduler.dispatch(runnable, true, true);
    }

    @Override
    public final TaskDispatcher limitedParallelism(int parallelism, String name) {
        Parallelism.checkValid(parallelism);
        // A limit at or above the pool maximum cannot narrow anything, so this dispatcher is
        // reused and wrapped only to carry a name. Smaller limits fall back to the base
        // implementation.
        if (parallelism >= SystemLimits.maxPoolSize) {
            if (name != null) {
                return new NamedDispatcher(this, name);
            }
            return this;
        }
        return super.limitedParallelism(parallelism, name);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
