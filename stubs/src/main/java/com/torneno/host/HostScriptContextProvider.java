// Stand-in of the host platform: the host's script context provider, which builds a context for a
// user and marks transformation sources.
package com.torneno.host;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.xbr.ExpressionSourceScriptContextProvider;
import com.torneno.xbr.evaluator.ExpressionEvaluator;

public class HostScriptContextProvider implements ExpressionSourceScriptContextProvider {
  private final String user;

  public HostScriptContextProvider(String user) {
    this.user = user;
  }

  @Override
  public AppianScriptContext getScriptContext(RecordSourceSubType recordSourceSubType) {
    AppianBindings bindings = new AppianBindings();
    if (recordSourceSubType == RecordSourceSubType.TRANSFORMATION) {
      bindings.set(ExpressionEvaluator.IS_IN_TRANSFORMATION_BINDING, Value.TRUE);
    }
    return AppianScriptContextBuilder.init().serviceContext(() -> user).bindings(bindings).build();
  }

  /** The record type's UUID does not change the context. */
  @Override
  public AppianScriptContext getSyncScriptContext(String recordTypeUuid, RecordSourceSubType recordSourceSubType) {
    return getScriptContext(recordSourceSubType);
  }
}
