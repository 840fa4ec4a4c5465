package work;

/**
 * What a tasks.Task is executed with.
 */
public interface TaskContext {
}
