// Stand-in of the host platform: the state of one transformation evaluation.
package com.torneno.core.expr;

public class TransformationState {
  public static final EvalState.Key<TransformationState> TRANSFORMATION_STATE =
      EvalState.generateNameKey("TRANSFORMATION_STATE");
}
