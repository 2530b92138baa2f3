/*
 * Item callback: each accepted item is cast to ResultTarget and receives the context's primary and
 * secondary values together with the sink, request and index fixed at construction.
 */
package unnamed;

public final class ResultConsumer implements ItemConsumer {
    public final int index;
    public final ResultContext context;
    public final ResultRequest request;
    public final ResultSink sink;

    public ResultConsumer(ResultContext context, ResultSink sink, ResultRequest request, int index) {
        this.context = context;
        this.sink = sink;
        this.request = request;
        this.index = index;
    }

    @Override
    public final void accept(Object obj) {
        ResultTarget target = (ResultTarget) obj;
        target.deliver(this.context.primary, this.context.secondary, this.sink, this.request, this.index);
    }
}
