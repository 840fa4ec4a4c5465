package threading;

import app.dispatch.SelectiveExecutor;

import executor.ThreadBase;

public final class ThreadHelper extends ThreadBase {
    public static final SelectiveExecutor config = new SelectiveExecutor(2);
    /**
     * Volatile so the double-checked read below never sees a partly built instance.
     */
    public static volatile ThreadHelper instance;
    public final ThreadDispatcher dispatcher = new ThreadDispatcher();

    /**
     * Lazy singleton: the fast path skips locking once set, and the locked recheck stops two
     * threads from both creating one.
     */
    public static ThreadHelper getInstance() {
        if (instance != null)
            return instance;
        synchronized (ThreadHelper.class) {
            if (instance == null)
                instance = new ThreadHelper();
            return instance;
        }
    }

    /**
     * Runs the runnable on the dispatcher's background thread pool.
     *
     * @param runnable the runnable to execute
     */
    @Override
    public void execute(Runnable runnable) {
        // Background work and main-thread posting both go to one shared dispatcher.
        dispatcher.execute(runnable);
    }

    /**
     * Determines if the current thread is the main thread.
     *
     * @return <code>true</code> if and only if called on the main thread
     */
    @Override
    public boolean isMainThread() {
        return dispatcher.isMainThread();
    }

    /**
     * Posts a runnable to the main thread.
     *
     * @param command the runnable to run on the main thread
     */
    @Override
    public void post(Runnable command) {
        dispatcher.post(command);
    }
}
