// Stand-in of the host platform: the engine's dictionary value, fields paired with values.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public final class Dictionary {
  private final String[] fields;
  private final Value[] values;

  public Dictionary(String[] fields, Value[] values) {
    this.fields = fields.clone();
    this.values = values.clone();
  }

  public ImmutableDictionary toImmutableDictionary() {
    Map<String, Value> entries = new LinkedHashMap<>();
    for (int i = 0; i < fields.length; i++) {
      entries.put(fields[i], values[i]);
    }
    return ImmutableDictionary.of(entries);
  }

  @Override
  public String toString() {
    return toImmutableDictionary().toString();
  }
}
