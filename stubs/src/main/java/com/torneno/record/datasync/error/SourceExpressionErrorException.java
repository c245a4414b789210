// Stand-in of the host platform: a source expression failed.
package com.torneno.record.datasync.error;

import java.util.Arrays;

public class SourceExpressionErrorException extends RecordDataSyncException {
  public enum ExpressionErrorCode {
    INCONSISTENT_FIELD_TYPE_INFERENCE,
    RESULT_INVALID_TYPE,
    UNSUPPORTED_FIELD_TYPE_INFERENCE
  }

  public SourceExpressionErrorException(ExpressionErrorCode errorCode, Object... args) {
    super(args.length == 0 ? errorCode.name() : errorCode + " " + Arrays.toString(args), null);
  }

  public SourceExpressionErrorException(Throwable cause) {
    super(cause);
  }

  protected SourceExpressionErrorException(String message, Throwable cause) {
    super(message, cause);
  }
}
