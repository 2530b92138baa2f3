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
    public final TaskDispatcher limitedParallelism(int i, String str) {
        Parallelism.checkValid(i);
        if (i >= SystemLimits.maxPoolSize) {
            if (str != null) {
                return new NamedDispatcher(this, str);
            }
            return this;
        }
        return super.limitedParallelism(i, str);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
