package com.app.mobile;

import java.util.concurrent.Executor;

/** Runs the prompt's callbacks at once on the calling thread (Biometrics.canAuthenticateBiometric reads them right after). */
final class PromptExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        // No thread hop: the callback has finished before execute returns.
        command.run();
    }
}
