// Stand-in of the host platform: rows read from a source.
package com.torneno.record.data.query;

import java.util.List;
import java.util.Map;

public class Batch {
  private final List<Map<String, Object>> rows;

  public Batch(List<Map<String, Object>> rows) {
    this.rows = rows;
  }

  public List<Map<String, Object>> getRows() {
    return rows;
  }
}
