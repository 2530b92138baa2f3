/*
 * Packs many unrelated one-argument callbacks into one class. invoke switches on kind and casts
 * target and the argument to the types that branch needs, so a kind paired with the wrong target
 * type fails with ClassCastException. Any kind outside 0 to 28 takes the default branch. Most
 * branches act for their side effect and return Unit.INSTANCE. A few return a value: a string, a
 * boolean, a stored result, a graph handle, or whatever the delegated call returns.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.work.impl.utils.PreferenceUtils;

import java.util.LinkedHashMap;
import java.util.concurrent.CancellationException;

import kotlin.Unit;

import my.jalvotix.drive_earn.dashcam.Assistant;
import my.jalvotix.drive_earn.dashcam.DashcamHub;
import my.jalvotix.drive_earn.engine.EngineBridge;
import my.jalvotix.shared.guidance.Fix;

/** Shared function object whose behaviour is chosen by {@code kind}. */
public final class LambdaDispatcher implements UnaryFunction {
    public final int kind;
    public final Object target;

    public LambdaDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object p0) {
        switch (this.kind) {
            case 0: {
                CauseChannel channel = (CauseChannel) this.target;
                Throwable cause = (Throwable) p0;
                // A null cause means normal completion and is ignored. A non-null cause closes the
                // channel only if no close cause has been recorded yet, so a later failure does
                // not overwrite the first one.
                if (cause != null && channel._closedCause == null) {
                    channel.closeWithCause(cause);
                }
                return Unit.INSTANCE;
            }
            case 1:
                // A reference to the collection itself prints as a placeholder instead of calling
                // its own toString.
                return p0 == ((BaseCollection) this.target) ? "(this Collection)" : String.valueOf(p0);
            case 2: {
                NodeRegistry registry = (NodeRegistry) this.target;
                AttachedNode node = (AttachedNode) p0;
                // getClass rejects a null node with NullPointerException before registration.
                node.getClass();
                registry.register(node, (String) ValueUtils.unwrap(registry.key));
                return Unit.INSTANCE;
            }
            case 3:
                return Assistant.applyHeat((Assistant) this.target, (DashcamHub.State) p0);
            case 4:
                // This compares by identity, so an equal but distinct owner gives false.
                return ((OwnedEntry) p0).owner == (Owner) this.target;
            case 5: {
                StringBuilder builder = (StringBuilder) this.target;
                Byte boxed = (Byte) p0;
                byte b = boxed;
                // Spaces become %20; bytes outside both literal sets are percent-encoded.
                if (b == 32) {
                    builder.append("%20");
                } else if (!UrlCodec.unreservedBytes.contains(boxed) && !UrlCodec.extraLiteralBytes.contains(boxed)) {
                    builder.append(UrlCodec.percentEncode(b));
                } else {
                    builder.append((char) b);
                }
                return Unit.INSTANCE;
            }
            case 6: {
                FutureCompleter completer = (FutureCompleter) this.target;
                Throwable cause = (Throwable) p0;
                // This maps a completion cause onto the future: null sets a null result,
                // CancellationException cancels it, and any other throwable fails it.
                if (cause != null) {
                    if (cause instanceof CancellationException) {
                        completer.setCancelled();
                    } else {
                        completer.setException(cause);
                    }
                } else {
                    completer.set(null);
                }
                return Unit.INSTANCE;
            }
            case 7: {
                EngineHost host = (EngineHost) this.target;
                LazyValue lazyResource = host.lazyResource;
                Throwable cause = (Throwable) p0;
                if (cause != null) {
                    host.events.emit(new FailureEvent(cause));
                }
                // A failure is reported before cleanup, and the close runs whether or not there
                // was a cause. Checking isInitialized first skips getValue when the resource was
                // never obtained.
                if (lazyResource.isInitialized()) {
                    ((EngineResource) lazyResource.getValue()).close();
                }
                return Unit.INSTANCE;
            }
            case 8:
                ((PendingTask) this.target).cancel();
                return Unit.INSTANCE;
            case 9:
                return EngineBridge.handleFix((EngineBridge) this.target, (Fix) p0);
            case 10: {
                ProvidedValue provided = (ProvidedValue) this.target;
                ValueScope scope = (ValueScope) p0;
                scope.getClass();
                // computeIfAbsent creates the scope's ValueStore only on first use and reuses it
                // afterwards.
                ValueStore store = (ValueStore) scope.attributes.computeIfAbsent(ValueKeys.storeKey, new IndexedLambda(29));
                Object factory = ((LinkedHashMap) scope.factories.map).get(provided.getKey());
                // A provided key with no registered factory throws NullPointerException here,
                // before anything is computed or stored.
                factory.getClass();
                Object value = provided.compute((UnaryFunction) factory);
                // The value is applied to the scope before it is recorded in the store under the
                // same key.
                provided.apply(value, scope);
                store.put(provided.getKey(), value);
                return Unit.INSTANCE;
            }
            case 11:
                ((CloseableHandle) this.target).close();
                return Unit.INSTANCE;
            case 12: {
                PendingRequest request = (PendingRequest) this.target;
                Throwable cause = (Throwable) p0;
                LogSink logger = EngineLogs.logger;
                // A failed engine job fails the request with a wrapped exception, while normal
                // completion just cancels it. Each path logs first.
                if (cause != null) {
                    logger.log("Cancelling request because engine Job failed with error: " + cause);
                    request.fail(ExceptionFactory.create("Engine failed", cause));
                } else {
                    logger.log("Cancelling request because engine Job completed");
                    request.cancel();
                }
                return Unit.INSTANCE;
            }
            case 13:
                ((DisposableResource) this.target).dispose();
                return Unit.INSTANCE;
            case 14:
                // The argument is ignored; the stored result is returned as is.
                return ((CachedResult) this.target).result;
            case 15:
                // The argument must be an Integer; a null would fail on unboxing.
                return ((IndexedSource) this.target).get((Integer) p0);
            case 16:
                ((CompletionTarget) this.target).complete(null);
                return Unit.INSTANCE;
            case 17: {
                CloseableSession session = (CloseableSession) this.target;
                // A null session is allowed and skipped.
                if (session != null) {
                    session.close();
                }
                return Unit.INSTANCE;
            }
            case 18: {
                Descriptor descriptor = (Descriptor) this.target;
                int index = (Integer) p0;
                // For example, index 2 gives the name at 2, then ": ", then the label of element
                // 2.
                return descriptor.nameAt(index) + ": " + descriptor.elementAt(index).label();
            }
            case 19:
                ((ObjectDeque) ((QueueOwner) this.target).queue).addLast(p0);
                return Unit.INSTANCE;
            case 20: {
                Completable completable = (CompletableImpl) this.target;
                Unit unit = Unit.INSTANCE;
                completable.complete(unit);
                return unit;
            }
            case 21: {
                Completable done = ((Signal) this.target).done;
                Unit unit = Unit.INSTANCE;
                done.complete(unit);
                return unit;
            }
            case 22: {
                ActionPublisher publisher = (ActionPublisher) this.target;
                Action action = (Action) p0;
                action.getClass();
                EventBuffer buffer = publisher.buffer;
                ActionListener listener = new ActionListener(action);
                ((ListenerList) buffer.listeners).add(listener);
                return Unit.INSTANCE;
            }
            case 23:
                ((ObjectDeque) ((EventBuffer) this.target).pending).addLast(p0);
                return Unit.INSTANCE;
            case 24: {
                NullaryFunction function = (NullaryFunction) this.target;
                // The argument must be non-null but is otherwise unused; the result is whatever
                // the function returns.
                p0.getClass();
                return function.invoke();
            }
            case 25:
                ((JobHolder) this.target).currentJob = null;
                return Unit.INSTANCE;
            case 26:
                ((ObservableValue) this.target).setValue(PreferenceUtils.a((Long) p0));
                return Unit.INSTANCE;
            case 27: {
                NodeHolder holder = (NodeHolder) this.target;
                AttachedNode node = (AttachedNode) p0;
                node.getClass();
                holder.node = node;
                return Unit.INSTANCE;
            }
            case 28: {
                Context context = (Context) this.target;
                Intent intent = (Intent) p0;
                intent.getClass();
                ComponentName name = intent.resolveActivity(context.getPackageManager());
                // Returns null when no activity resolves the intent; otherwise returns the
                // component's short string form.
                return name != null ? name.toShortString() : null;
            }
            default: {
                GraphFactory factory = (GraphFactory) this.target;
                GraphConfig config = (GraphConfig) p0;
                config.getClass();
                CameraSession session = factory.session;
                GraphHandle graph;
                // The closed check and graph creation both happen under the session lock, so a
                // closed session throws IllegalStateException instead of creating a graph.
                synchronized (session.lock) {
                    if (session.closed) {
                        throw new IllegalStateException("Check failed.");
                    }
                    IdCounter counter = GraphId.counter;
                    counter.getClass();
                    // incrementAndGet gives each graph a distinct number. If the counter was at 2,
                    // this graph is named "CameraGraph-3".
                    String name = "CameraGraph-" + IdCounter.VALUE_UPDATER.incrementAndGet(counter);
                    graph = session.createGraph(config, new GraphId(name));
                }
                return graph;
            }
        }
    }

    /**
     * The third argument is ignored; this builds the same object as the two-argument constructor.
     */
    public LambdaDispatcher(int kind, Object target, Object unused) {
        this.kind = kind;
        this.target = target;
    }
}
