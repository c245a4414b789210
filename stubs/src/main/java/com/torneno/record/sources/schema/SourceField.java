// Stand-in of the host platform: a field of a source table, with the types it may be stored as.
package com.torneno.record.sources.schema;

import java.util.List;

public record SourceField(String name, String sourceFieldType, boolean isRecordId, boolean isRequired,
    List<Long> interchangeableTypes, Long recommendedTypeId) {

  public String getName() {
    return name;
  }

  public String getSourceFieldType() {
    return sourceFieldType;
  }
}
