package app.dispatch;

/**
 * Configuration value of ThreadHelper: the mode it is built with.
 */
public class SelectiveExecutor {
    /**
     * Fixed at construction.
     */
    public final int mode;

    public SelectiveExecutor(int mode) {
        this.mode = mode;
    }
}
