// Stand-in of the host platform: a field of a record source.
package com.torneno.record.sources;

public class ReadOnlyRecordSourceField {
  private final String sourceFieldName;
  private final Long type;
  private final boolean isRecordId;

  public ReadOnlyRecordSourceField(String sourceFieldName, Long type, boolean isRecordId) {
    this.sourceFieldName = sourceFieldName;
    this.type = type;
    this.isRecordId = isRecordId;
  }

  public String getSourceFieldName() {
    return sourceFieldName;
  }

  /** The id of the type the field is stored as. */
  public Long getType() {
    return type;
  }

  public boolean getIsRecordId() {
    return isRecordId;
  }
}
