/*
 * Rule holding a single string value, as a ValueRule on RuleBase.
 */
package filter;

import base.RuleBase;

public final class ExactRule extends RuleBase implements ValueRule {
    public String value;
}
