// Stand-in of the host platform: the one registry of rules, which the engine, the rule-input
// service, the system-UUID predicate and the content validator all read.
package com.torneno.core.expr.rule;

import com.appian.xbr.ExpressionSourceRuleInput;
import com.appian.xbr.ExpressionSourceRuleService;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleRegistry implements ExpressionSourceRuleService {
  private static final Map<String, Rule> RULES = new HashMap<>();

  public static synchronized Rule register(Rule rule) {
    RULES.put(rule.getUuid(), rule);
    return rule;
  }

  /** The rule with the UUID, or null. */
  public static synchronized Rule find(String uuid) {
    return RULES.get(uuid);
  }

  @Override
  public List<ExpressionSourceRuleInput> getRuleInputs(String expressionRuleUuid) {
    Rule rule = find(expressionRuleUuid);
    if (rule == null) {
      throw new ExpressionRuntimeException("No rule with UUID " + expressionRuleUuid);
    }
    return rule.getInputs();
  }
}
