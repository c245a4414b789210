// Stand-in of the host platform: unwraps variants.
package com.torneno.core.expr.fn.ref;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class Devariant {
  private Devariant() {}

  /** The value inside a variant, however deep; any other value as it is. */
  public static Value<?> devariant(Value<?> value) {
    if (value == null || value.getType() != Type.VARIANT) {
      return value;
    }
    Variant variant = (Variant) value.getValue();
    return variant == null ? Value.getNull() : devariant(variant.getValue());
  }
}
