package filter;

/**
 * A rule that matches a pattern.
 */
public interface Matchable {
}
