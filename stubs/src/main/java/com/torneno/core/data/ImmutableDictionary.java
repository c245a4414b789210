// Stand-in of the host platform: the engine's map value, an unmodifiable ordered map.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("rawtypes")
public final class ImmutableDictionary extends AbstractMap<String, Value> {
  private static final ImmutableDictionary EMPTY = new ImmutableDictionary(Map.of());

  private final Map<String, Value> entries;

  private ImmutableDictionary(Map<String, ? extends Value> entries) {
    this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
  }

  public static ImmutableDictionary empty() {
    return EMPTY;
  }

  public static ImmutableDictionary of(Map<String, ? extends Value> entries) {
    return new ImmutableDictionary(entries);
  }

  @Override
  public Set<Entry<String, Value>> entrySet() {
    return entries.entrySet();
  }

  @Override
  public Value get(Object key) {
    return entries.get(key);
  }
}
