// Stand-in of the host platform: turns a source's exceptions into sync failures.
package com.torneno.record.datasync.error;

public interface SourceExceptionTranslator {
  RecordDataSyncException translateSourceException(Exception e);
}
