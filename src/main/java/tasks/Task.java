/*
 * Abstract unit of work with a fixed delay and priority, whose subclasses implement execute
 * against a TaskContext.
 */
package tasks;

import work.TaskContext;

public abstract class Task {
    public final int delay;
    public final int priority;

    public Task(int delay, int priority) {
        this.delay = delay;
        this.priority = priority;
    }

    public abstract void execute(TaskContext ctx);
}
