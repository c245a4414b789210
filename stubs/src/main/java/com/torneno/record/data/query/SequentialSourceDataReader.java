// Stand-in of the host platform: a source that the sync reads batch by batch.
package com.torneno.record.data.query;

public interface SequentialSourceDataReader<C extends Cursor> {
  C getInitialCursor();

  C getInitialCursor(long lastSyncTimeMillis);

  BatchWithCursor<C> readNext(C cursor, int limit);

  BatchWithCursor<C> readNext(C cursor, int limit, int previewGridLimit);
}
