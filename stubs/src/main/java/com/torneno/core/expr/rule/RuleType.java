// Stand-in of the host platform: the kinds of rule.
package com.torneno.core.expr.rule;

public enum RuleType {
  EXPRESSION_RULE,
  QUERY_RULE,
  OUTBOUND_INTEGRATION
}
