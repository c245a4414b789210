// Stand-in of the host platform: the expression engine's types, each with its storage and the
// conversions between them.
package com.torneno.core.expr.portable;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.common.Session;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.namespace.QName;

/**
 * One instance per type. Integer-stored types share one null marker; the others store null.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class Type<T> {
  private static final Map<Long, Type<?>> TYPES = new HashMap<>();
  private static final Integer INTEGER_NULL = Integer.MIN_VALUE;

  public static final Type<Object> NULL = new Type<>(0, "Null", null, null);
  public static final Type<Integer> INTEGER = new Type<>(1, "Integer", INTEGER_NULL, null);
  public static final Type<Double> DOUBLE = new Type<>(2, "Decimal", null, null);
  public static final Type<String> STRING = new Type<>(3, "Text", null, null);
  public static final Type<String> USERNAME = new Type<>(4, "User", null, null);
  public static final Type<Integer> GROUP = new Type<>(5, "Group", INTEGER_NULL, null);
  public static final Type<Integer> DOCUMENT = new Type<>(6, "Document", INTEGER_NULL, null);
  /** Days since 2000-01-01. */
  public static final Type<Integer> DATE = new Type<>(7, "Date", INTEGER_NULL, null);
  /** Milliseconds since midnight. */
  public static final Type<Integer> TIME = new Type<>(8, "Time", INTEGER_NULL, null);
  /** Days since 2000-01-01, fractional. */
  public static final Type<Double> TIMESTAMP = new Type<>(9, "Date and Time", null, null);
  public static final Type<Integer> DATE_WITH_TZ = new Type<>(10, "Date with Timezone", INTEGER_NULL, null);
  public static final Type<Double> TIMESTAMP_WITH_TZ = new Type<>(11, "Date and Time with Timezone", null, null);
  /** 1 or 0. */
  public static final Type<Integer> BOOLEAN = new Type<>(12, "Boolean", INTEGER_NULL, null);
  public static final Type<ImmutableDictionary> MAP = new Type<>(13, "Map", null, null);
  public static final Type<Dictionary> DICTIONARY = new Type<>(14, "Dictionary", null, null);
  public static final Type<Variant> VARIANT = new Type<>(15, "Variant", null, null);
  public static final Type<ImmutableDictionary[]> LIST_OF_MAP = new Type<>(16, "List of Map", null, MAP);
  public static final Type<Variant[]> LIST_OF_VARIANT = new Type<>(17, "List of Variant", null, VARIANT);
  /** A rule's UUID. */
  public static final Type<String> CONTENT_RULE = new Type<>(18, "Rule", null, null);

  private static final Set<Type<?>> NUMBERS = Set.of(INTEGER, DOUBLE, GROUP, DOCUMENT);
  private static final Set<Type<?>> TEXTS = Set.of(STRING, USERNAME);
  private static final Set<Type<?>> DAYS = Set.of(DATE, DATE_WITH_TZ, TIMESTAMP, TIMESTAMP_WITH_TZ);

  private final long typeId;
  private final String typeName;
  private final T nullOf;
  private final Type<?> itemType;
  private final QName qName;
  private final List<String> fieldNames;

  private Type(long typeId, String typeName, T nullOf, Type<?> itemType) {
    this(typeId, typeName, nullOf, itemType, null, List.of());
  }

  private Type(long typeId, String typeName, T nullOf, Type<?> itemType, QName qName, List<String> fieldNames) {
    this.typeId = typeId;
    this.typeName = typeName;
    this.nullOf = nullOf;
    this.itemType = itemType;
    this.qName = qName;
    this.fieldNames = fieldNames;
    TYPES.put(typeId, this);
  }

  /**
   * Makes a record type, whose values hold a {@link Record} with the given fields.
   */
  public static synchronized Type<Record> record(QName qName, String... fieldNames) {
    return new Type<>(100 + TYPES.size(), qName.getLocalPart(), null, null, qName, List.of(fieldNames));
  }

  public static Type<?> getType(Long typeId) {
    return TYPES.get(typeId);
  }

  public long getTypeId() {
    return typeId;
  }

  public String getTypeName() {
    return typeName;
  }

  /** Null except for record types. */
  public QName getQName() {
    return qName;
  }

  public List<String> getFieldNames() {
    return fieldNames;
  }

  Type<?> getItemType() {
    return itemType;
  }

  public Value<T> valueOf(T storage) {
    return new Value<>(this, storage);
  }

  /** The storage null marker. */
  public T nullOf() {
    return nullOf;
  }

  public Value<T> nullValue() {
    return valueOf(nullOf);
  }

  public Value<T> cast(Value<?> value, Session session) {
    return valueOf(castStorage(value, session));
  }

  /**
   * Converts a value to this type's storage, or throws an ExpressionRuntimeException when the
   * value cannot be converted.
   */
  public T castStorage(Value<?> value, Session session) {
    Value<?> source = this == VARIANT ? value : Devariant.devariant(value);
    Type<?> from = source.getType();
    Object storage = source.getValue();
    if (source.isNull()) {
      return this == LIST_OF_MAP ? (T) new ImmutableDictionary[0]
          : this == LIST_OF_VARIANT ? (T) new Variant[0] : nullOf;
    } else if (from == this) {
      return (T) storage;
    } else if (TEXTS.contains(this)) {
      return (T) source.toString();
    } else if (NUMBERS.contains(this) && (NUMBERS.contains(from) || TEXTS.contains(from))) {
      double number = NUMBERS.contains(from) ? ((Number) storage).doubleValue() : parse((String) storage);
      return (T) (this == DOUBLE ? (Object) number : (Object) (int) number);
    } else if (this == BOOLEAN && NUMBERS.contains(from)) {
      return (T) (((Number) storage).doubleValue() != 0 ? (Integer) 1 : (Integer) 0);
    } else if (this == BOOLEAN && TEXTS.contains(from) && Set.of("true", "false").contains(storage.toString().toLowerCase())) {
      return (T) (Boolean.parseBoolean(storage.toString()) ? (Integer) 1 : (Integer) 0);
    } else if (DAYS.contains(this) && DAYS.contains(from)) {
      double days = ((Number) storage).doubleValue();
      return (T) (nullOf == null ? (Object) days : (Object) (int) Math.floor(days));
    } else if (this == MAP && isMapLike(from)) {
      return (T) toMap(source);
    } else if (this == LIST_OF_MAP && from == LIST_OF_VARIANT) {
      return (T) Arrays.stream((Variant[]) storage)
          .map(item -> Devariant.devariant(item.getValue()))
          .filter(item -> !item.isNull() && isMapLike(item.getType()))
          .map(Type::toMap)
          .toArray(ImmutableDictionary[]::new);
    } else if (this == LIST_OF_MAP && isMapLike(from)) {
      return (T) new ImmutableDictionary[] {toMap(source)};
    }
    throw new ExpressionRuntimeException("Cannot cast a value of type " + from + " to " + this);
  }

  private static double parse(String text) {
    try {
      return Double.parseDouble(text.trim());
    } catch (NumberFormatException e) {
      throw new ExpressionRuntimeException("Cannot cast \"" + text + "\" to a number");
    }
  }

  private static boolean isMapLike(Type<?> type) {
    return type == MAP || type == DICTIONARY || type.qName != null;
  }

  private static ImmutableDictionary toMap(Value<?> value) {
    Object storage = value.getValue();
    return storage instanceof Dictionary dictionary ? dictionary.toImmutableDictionary()
        : storage instanceof Record record ? record.toImmutableDictionary()
        : (ImmutableDictionary) storage;
  }

  @Override
  public String toString() {
    return typeName;
  }
}
