// Stand-in of the host platform: a rule about what an expression may reference.
package com.torneno.record.service.expression.contentvalidation;

import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;

import java.util.Map;

public interface ExpressionContentPolicy {
  boolean isConforming(Map<Id, Evaluable> evaluableMap);
}
