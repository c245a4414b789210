// Stand-in of the host platform: a typed value of the expression engine.
package com.torneno.core.expr.portable;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

/**
 * A type and its storage. A value is null when its storage is null or the type's null marker.
 */
public final class Value<T> {
  public static final Value<Integer> TRUE = Type.BOOLEAN.valueOf(1);

  private final Type<T> type;
  private final T value;

  Value(Type<T> type, T value) {
    this.type = type;
    this.value = value;
  }

  public static Value<Object> getNull() {
    return Type.NULL.nullValue();
  }

  public Type<T> getType() {
    return type;
  }

  public T getValue() {
    return value;
  }

  public boolean isNull() {
    return value == null || value.equals(type.nullOf());
  }

  /** The number of items of a list, 0 for null, else 1. */
  public int getLength() {
    return isNull() ? 0 : value.getClass().isArray() ? Array.getLength(value) : 1;
  }

  /** The item at the first one-based index; past the end, the item type's null value. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Value<?> select(Value[] oneBasedIndexes, Session session) {
    Type itemType = type.getItemType();
    if (itemType == null) {
      throw new ExpressionRuntimeException("Cannot select from a value of type " + type);
    }
    int index = Type.INTEGER.castStorage(oneBasedIndexes[0], session);
    return index >= 1 && index <= getLength() ? itemType.valueOf(Array.get(value, index - 1)) : itemType.nullValue();
  }

  public boolean booleanValue() {
    return Integer.valueOf(1).equals(Type.BOOLEAN.castStorage(this, null));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Value<?> other && type == other.type && Objects.deepEquals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, Arrays.deepHashCode(new Object[] {value}));
  }

  /** The plain storage text, empty for null. */
  @Override
  public String toString() {
    return isNull() ? "" : value instanceof Object[] items ? Arrays.toString(items) : String.valueOf(value);
  }
}
