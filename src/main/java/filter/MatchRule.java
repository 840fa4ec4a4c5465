/*
 * Extends Matchable without adding any members of its own.
 */
package filter;

public interface MatchRule extends Matchable {
}
