// Stand-in of the host platform: tracks the evaluations that are running.
package com.torneno.core.evaluationstatus;

import com.torneno.core.expr.AppianScriptContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class EvaluationStatusService {
  private final Map<String, SailEndpointData> running = new ConcurrentHashMap<>();
  private final AtomicLong lastId = new AtomicLong();

  /** Returns the id that stops the evaluation. */
  public String startEvaluation(AppianScriptContext parent, SailEndpointData endpointData) {
    String id = "evaluation-" + lastId.incrementAndGet();
    running.put(id, endpointData);
    return id;
  }

  public void stopEvaluation(String id) {
    running.remove(id);
  }
}
