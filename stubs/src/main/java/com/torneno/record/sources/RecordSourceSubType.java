// Stand-in of the host platform: the kinds of record source.
package com.torneno.record.sources;

public enum RecordSourceSubType {
  NONE,
  TRANSFORMATION
}
