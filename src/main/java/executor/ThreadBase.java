package executor;

/**
 * Runs work in the background and on the main thread.
 */
public abstract class ThreadBase {
    public abstract void execute(Runnable runnable);

    public abstract boolean isMainThread();

    /**
     * post is the main-thread path, and execute is the background one.
     */
    public abstract void post(Runnable command);
}
