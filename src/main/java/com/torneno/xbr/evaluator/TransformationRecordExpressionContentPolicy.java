/*
 * Rejects an expression when any Evaluable in the map is a Rule of type outbound integration,
 * without looking at the keys. Anything else conforms, including an empty map.
 */
package com.torneno.xbr.evaluator;

import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.record.service.expression.contentvalidation.ExpressionContentPolicy;

import java.util.Map;

public class TransformationRecordExpressionContentPolicy implements ExpressionContentPolicy {

  @Override
  public boolean isConforming(Map<Id, Evaluable> evaluableMap) {
    for (Evaluable evaluable : evaluableMap.values()) {
      if (evaluable instanceof Rule
          && RuleType.OUTBOUND_INTEGRATION.equals(((Rule) evaluable).getType())) {
        return false;
      }
    }
    return true;
  }
}
