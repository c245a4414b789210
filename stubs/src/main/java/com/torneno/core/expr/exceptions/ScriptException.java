// Stand-in of the host platform: an expression could not be parsed or evaluated.
package com.torneno.core.expr.exceptions;

public class ScriptException extends Exception {
  public ScriptException(String message) {
    super(message);
  }

  public ScriptException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
