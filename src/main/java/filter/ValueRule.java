package filter;

/**
 * A rule that compares against a value.
 */
public interface ValueRule {
}
