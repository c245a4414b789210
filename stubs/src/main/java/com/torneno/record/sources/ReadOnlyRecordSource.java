// Stand-in of the host platform: a record type's source, as the readers see it.
package com.torneno.record.sources;

import java.util.List;

public class ReadOnlyRecordSource {
  private final List<ReadOnlyRecordSourceField> sourceFields;
  private final String sourceContextExpr;

  public ReadOnlyRecordSource(List<ReadOnlyRecordSourceField> sourceFields, String sourceContextExpr) {
    this.sourceFields = List.copyOf(sourceFields);
    this.sourceContextExpr = sourceContextExpr;
  }

  public List<ReadOnlyRecordSourceField> getSourceFieldsReadOnly() {
    return sourceFields;
  }

  /** The expression whose value is bound as the source context, or null. */
  public String getSourceContextExpr() {
    return sourceContextExpr;
  }
}
