// Stand-in of the host platform: a sync failure of any other cause.
package com.torneno.record.datasync.error;

public class GenericDataSyncException extends RecordDataSyncException {
  public GenericDataSyncException(Exception cause) {
    super(cause);
  }
}
