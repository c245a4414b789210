// Stand-in of the host platform: what the host asks a source system for.
package com.torneno.record.sources.systemconnector;

import java.util.List;

public interface SourceSystemConnector<T, F> {
  List<T> getTables();

  List<F> getFields(String tableName);

  int getNumRows(String tableName);

  boolean doesTableExist(String tableName);
}
