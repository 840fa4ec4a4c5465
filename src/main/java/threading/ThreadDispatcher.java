package threading;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import executor.ThreadBase;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadDispatcher extends ThreadBase {
    public final Object handlerLock = new Object();
    public final ExecutorService executor;
    public volatile Handler mainHandler;

    public ThreadDispatcher() {
        // At most four tasks run at once; any more wait in the pool's queue.
        executor = Executors.newFixedThreadPool(4, new NamedThreadFactory());
    }

    /**
     * Runs the runnable on a pool of four background threads.
     *
     * @param runnable the runnable to execute
     */
    @Override
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Determines if the current thread is the main thread.
     *
     * @return <code>true</code> if and only if called on the main thread
     */
    @Override
    public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    @Override
    public void post(Runnable command) {
        // Double-checked lazy creation; mainHandler is volatile so other threads see the finished
        // handler.
        if (mainHandler == null) {
            synchronized (handlerLock) {
                if (mainHandler == null) {
                    mainHandler = createHandler(Looper.getMainLooper());
                }
            }
        }

        mainHandler.post(command);
    }

    /**
     * Async handlers are not held back by synchronization barriers on the looper's queue.
     */
    public static Handler createHandler(Looper looper) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return Handler.createAsync(looper);

        // older releases: reach the hidden async constructor by reflection
        try {
            Constructor<?> constructor = Handler.class.getDeclaredConstructor(
                    Looper.class,
                    Handler.Callback.class,
                    boolean.class);
            return (Handler) constructor.newInstance(looper, null, Boolean.TRUE);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
            // fall back to a plain handler
        } catch (InvocationTargetException e) {
            // fall back to a plain handler
        }

        // Reached only when reflection fails; this handler's messages do obey barriers.
        return new Handler(looper);
    }
}
