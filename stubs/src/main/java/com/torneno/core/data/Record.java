// Stand-in of the host platform: an instance of a record type, its values in field order.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public final class Record {
  private final Type<Record> type;
  private final Value[] values;

  public Record(Type<Record> type, Value... values) {
    this.type = type;
    this.values = values.clone();
  }

  /** The value of a field, or a null value when the field is unset. */
  public Value get(String field) {
    int index = type.getFieldNames().indexOf(field);
    return index >= 0 && index < values.length && values[index] != null ? values[index] : Value.getNull();
  }

  public ImmutableDictionary toImmutableDictionary() {
    Map<String, Value> entries = new LinkedHashMap<>();
    type.getFieldNames().forEach(field -> entries.put(field, get(field)));
    return ImmutableDictionary.of(entries);
  }

  @Override
  public String toString() {
    return toImmutableDictionary().toString();
  }
}
