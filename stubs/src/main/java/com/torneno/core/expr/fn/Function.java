// Stand-in of the host platform: a function that expressions call.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

@SuppressWarnings("rawtypes")
public abstract class Function implements Evaluable {
  public abstract Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException;

  /** Throws when the number of arguments is not between min and max. */
  protected void check(Value[] args, int min, int max) throws ScriptException {
    if (args.length < min || args.length > max) {
      throw new ScriptException(
          String.format("Expected %d to %d arguments but got %d", min, max, args.length));
    }
  }
}
