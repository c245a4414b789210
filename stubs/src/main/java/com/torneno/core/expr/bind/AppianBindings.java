// Stand-in of the host platform: the values bound to identifiers in a script context.
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppianBindings {
  private final Map<Id, Value<?>> values = new LinkedHashMap<>();

  public void set(Id id, Value<?> value) {
    values.put(id, value);
  }

  /** The bound value, or null when the identifier is unbound. */
  public Value<?> get(Id id) {
    return values.get(id);
  }
}
