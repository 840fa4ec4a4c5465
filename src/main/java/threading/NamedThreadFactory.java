/*
 * Creates plain threads with a numbered name drawn from a shared counter.
 */
package threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the dispatcher's pool threads "thread_dispatcher_0", "thread_dispatcher_1"...
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement gives each new thread its own number, starting at 0, even under
        // concurrent calls.
        return new Thread(runnable, "thread_dispatcher_" + count.getAndIncrement());
    }
}
