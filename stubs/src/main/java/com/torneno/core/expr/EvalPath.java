// Stand-in of the host platform: an evaluation path, which holds evaluation state by key.
package com.torneno.core.expr;

import java.util.HashMap;
import java.util.Map;

public final class EvalPath {
  private final Map<EvalState.Key<?>, Object> state;

  private EvalPath(Map<EvalState.Key<?>, Object> state) {
    this.state = state;
  }

  public static EvalPath init() {
    return new EvalPath(Map.of());
  }

  /** A new path that also holds the given state. */
  public <T> EvalPath putEvalState(EvalState.Key<T> key, T value) {
    Map<EvalState.Key<?>, Object> next = new HashMap<>(state);
    next.put(key, value);
    return new EvalPath(next);
  }
}
