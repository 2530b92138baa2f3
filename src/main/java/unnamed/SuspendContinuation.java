/*
 * Continuation frame for a suspended call: on resume it stores the result, sets labelState's sign
 * bit, and re-enters a66.d with itself.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public final class SuspendContinuation extends rh0 {
    public ws continuationOwner;
    public Object result;
    public fq flow;
    public int labelState;

    public SuspendContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object suspendResult) {
        this.result = suspendResult;
        this.labelState = this.labelState | Integer.MIN_VALUE;
        return a66.d(null, this);
    }
}
