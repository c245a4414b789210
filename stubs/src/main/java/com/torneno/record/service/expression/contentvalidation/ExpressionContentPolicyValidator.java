// Stand-in of the host platform: checks what an expression references against content policies.
package com.torneno.record.service.expression.contentvalidation;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExpressionContentPolicyValidator {

  /**
   * Collects the invoked rule and, transitively, what each rule references, then asks every policy.
   */
  public boolean conformsToAllPolicies(String expression, List<ExpressionContentPolicy> policies,
      AppianScriptContext context) {
    Map<Id, Evaluable> evaluables = new LinkedHashMap<>();
    String ruleUuid = ParseFactory.create(expression).getInvokedRuleUuid();
    Rule rule = ruleUuid == null ? null : RuleRegistry.find(ruleUuid);
    if (rule != null) {
      collect(new Id(Domain.RULE, ruleUuid), rule, evaluables);
    }
    return policies.stream().allMatch(policy -> policy.isConforming(evaluables));
  }

  private static void collect(Id id, Evaluable evaluable, Map<Id, Evaluable> evaluables) {
    if (evaluables.putIfAbsent(id, evaluable) == null && evaluable instanceof Rule rule) {
      rule.getReferences().forEach((referenceId, reference) -> collect(referenceId, reference, evaluables));
    }
  }
}
