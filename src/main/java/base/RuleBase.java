package base;

/**
 * Common base of the filter rules.
 */
public abstract class RuleBase {
}
