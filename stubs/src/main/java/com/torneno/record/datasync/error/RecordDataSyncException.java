// Stand-in of the host platform: a sync failure, whose message is its error code and arguments.
package com.torneno.record.datasync.error;

import java.util.Locale;

public class RecordDataSyncException extends RuntimeException {
  protected RecordDataSyncException(String message, Throwable cause) {
    super(message, cause);
  }

  protected RecordDataSyncException(Throwable cause) {
    super(cause.getMessage(), cause);
  }

  /** The message as plain text; the stand-in has no message bundle to translate it with. */
  public String getLocalizedMessage(Locale locale) {
    return getMessage();
  }
}
