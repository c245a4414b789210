// Stand-in of the host platform: a failure with an error code and its arguments.
package com.torneno.suiteapi.common.exceptions;

import java.util.Arrays;

public class AppianRuntimeException extends RuntimeException {
  public AppianRuntimeException(ErrorCode errorCode, Object... args) {
    this(null, errorCode, args);
  }

  /** The message is the error code, then the arguments. */
  public AppianRuntimeException(Throwable cause, ErrorCode errorCode, Object... args) {
    super(args.length == 0 ? errorCode.name() : errorCode + " " + Arrays.toString(args), cause);
  }
}
