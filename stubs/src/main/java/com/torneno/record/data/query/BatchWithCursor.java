// Stand-in of the host platform: a batch, whether more follows and the cursor to read it from.
package com.torneno.record.data.query;

import java.util.List;
import java.util.Map;

public class BatchWithCursor<C extends Cursor> extends Batch {
  private final boolean hasMore;
  private final C nextCursor;

  public BatchWithCursor(List<Map<String, Object>> rows, boolean hasMore, C nextCursor) {
    super(rows);
    this.hasMore = hasMore;
    this.nextCursor = nextCursor;
  }

  public boolean hasMore() {
    return hasMore;
  }

  public C getNextCursor() {
    return nextCursor;
  }
}
