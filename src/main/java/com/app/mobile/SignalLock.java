/*
 * Monitor around a flag: await waits only when the flag is set, then clears it; signal clears it
 * and wakes one waiter.
 */
package com.app.mobile;

public final class SignalLock {
    public boolean signaled;

    public synchronized void await() {
        if (signaled) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
            signaled = false;
        }
    }

    public synchronized void signal() {
        if (signaled) {
            signaled = false;
            notify();
        }
    }
}
