// Stand-in of the host platform: a partial sync expression failed; the sync may try it again.
package com.torneno.record.datasync.error;

public class RetriablePartialSyncExpressionErrorException extends RecordDataSyncException {
  public RetriablePartialSyncExpressionErrorException(Throwable cause) {
    super(cause);
  }
}
