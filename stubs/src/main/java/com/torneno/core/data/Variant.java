// Stand-in of the host platform: a variant, which wraps a value of any type.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.Objects;

public final class Variant {
  private final Value<?> value;

  private Variant(Value<?> value) {
    this.value = value;
  }

  public static Variant toVariant(Value<?> value) {
    return new Variant(value);
  }

  public Value<?> getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Variant other && Objects.equals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
