/*
 * Rule whose wildcard pattern string defaults to a single asterisk.
 */
package filter;

import base.RuleBase;

public final class WildcardRule extends RuleBase implements MatchRule {
    public String wildcard = "*";
}
