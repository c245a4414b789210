// Stand-in of the host platform: a partial sync expression failed; the sync does not try it again.
package com.torneno.record.datasync.error;

public class UnretriablePartialSyncExpressionErrorException extends RecordDataSyncException {
  public UnretriablePartialSyncExpressionErrorException(Throwable cause) {
    super(cause);
  }
}
