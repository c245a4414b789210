// Stand-in of the host platform: an expression failed while it ran.
package com.torneno.core.expr.exceptions;

public class ExpressionRuntimeException extends RuntimeException {
  public ExpressionRuntimeException(String message) {
    super(message);
  }

  public ExpressionRuntimeException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
