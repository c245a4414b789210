// Stand-in of the host platform: the expression engine, which evaluates what ParseFactory reads.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public final class AppianScriptEngine {
  private static final AppianScriptEngine ENGINE = new AppianScriptEngine();

  private AppianScriptEngine() {}

  public static AppianScriptEngine get() {
    return ENGINE;
  }

  /**
   * The path and the two flags are the host's evaluation options, which this stand-in does not
   * use.
   */
  public Value<?> eval(String expression, EvalPath evalPath, AppianScriptContext context,
      boolean firstFlag, boolean secondFlag) {
    try {
      return ParseFactory.create(expression).eval(context);
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e);
    }
  }
}
