// Stand-in of the host platform: the services that evaluations share.
package com.torneno.core.expr.portable.environment;

import com.torneno.core.evaluationstatus.EvaluationStatusService;
import com.torneno.core.expr.PortableFunctionEvaluator;

public final class EvaluationEnvironment {
  private static final PortableFunctionEvaluator PORTABLE_FUNCTION_EVALUATOR = new PortableFunctionEvaluator();
  private static final EvaluationStatusService EVALUATION_STATUS_SERVICE = new EvaluationStatusService();

  public static PortableFunctionEvaluator getPortableFunctionEvaluator() {
    return PORTABLE_FUNCTION_EVALUATOR;
  }

  public EvaluationStatusService getEvaluationStatusService() {
    return EVALUATION_STATUS_SERVICE;
  }
}
