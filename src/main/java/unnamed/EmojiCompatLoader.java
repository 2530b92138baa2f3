/*
 * Loads emoji data away from the caller's thread. The constructor keeps either the given context
 * or its application context. initialize builds a single-thread executor and submits an
 * IndexedRunnable that holds this loader, the callback and the executor.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * LoaderClass for default EmojiCompat config.
 */
public final class EmojiCompatLoader implements RepoLoader {

   public final Context context;

    /**
     * Mode 1 keeps the context as given, and any other mode stores its application context.
     */
    public EmojiCompatLoader(Context context, int mode) {
        switch (mode) {
            case 1:
                this.context = context;
                return;
            default:
                this.context = context.getApplicationContext();
                return;
        }
    }

    @Override
    public void initialize(final RepoLoaderCallback callback) {
        final NamedThreadFactory threadFactory = new NamedThreadFactory("EmojiCompatInitializer", 0);
        // Zero core threads, at most one worker and a 15-second keep-alive. With core timeout
        // allowed, the worker ends after 15 idle seconds.
        final ThreadPoolExecutor executor =
                new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS,
                        new LinkedBlockingDeque<Runnable>(), threadFactory);
        executor.allowCoreThreadTimeOut(true);
        executor.execute(new IndexedRunnable(this, callback, executor, 15));
    }
}
