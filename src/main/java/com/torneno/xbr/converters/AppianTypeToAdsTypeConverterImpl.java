/*
 * Converts an engine value to a plain Java object by checking the given engine type against a
 * fixed list, casting the value to that type's storage form and turning boolean, date, timestamp
 * and time storage into Java values. Null engine values give null, and any exception, including
 * the one for an unlisted type, is rethrown wrapped in SourceExpressionErrorException.
 */
package com.torneno.xbr.converters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.record.datasync.error.SourceExpressionErrorException;

public class AppianTypeToAdsTypeConverterImpl implements AppianTypeToAdsTypeConverter {

  @Override
  public Object convert(Value value, Type type, AppianScriptContext context) {
    try {
      // Checked first so null values never reach a cast.
      if (value.isNull()) {
        return null;
      } else if (Type.STRING.equals(type)) {
        return Type.STRING.castStorage(value, context);
      } else if (Type.INTEGER.equals(type)) {
        return Type.INTEGER.castStorage(value, context);
      } else if (Type.DOUBLE.equals(type)) {
        return Type.DOUBLE.castStorage(value, context);
      } else if (Type.BOOLEAN.equals(type)) {
        Integer intBool = Type.BOOLEAN.castStorage(value, context);
        // Boolean storage is an integer: null or the type's null marker gives null, 1 gives true,
        // and any other integer gives false.
        return intBool == null || Type.BOOLEAN.nullOf().equals(intBool) ? null : intBool == 1;
      } else if (Type.DATE.equals(type)) {
        Integer intDate = Type.DATE.castStorage(value, context);
        return Cast.toJavaDate(intDate);
      } else if (Type.TIMESTAMP.equals(type)) {
        Double ts = Type.TIMESTAMP.castStorage(value, context);
        return ts == null ? null : Cast.toTimestamp(ts);
      } else if (Type.TIME.equals(type)) {
        Integer intTime = Type.TIME.castStorage(value, context);
        // The time type's null marker is mapped to null before conversion.
        return Type.TIME.nullOf().equals(intTime) ? null : Cast.toJavaTime(intTime);
      } else if (Type.USERNAME.equals(type)) {
        return Type.USERNAME.castStorage(value, context);
      } else if (Type.GROUP.equals(type)) {
        return Type.GROUP.castStorage(value, context);
      } else if (Type.DOCUMENT.equals(type)) {
        return Type.DOCUMENT.castStorage(value, context);
      } else {
        // Caught just below, so callers see it wrapped like other conversion failures.
        throw new IllegalArgumentException("Unexpected Appian Type: " + type);
      }
    } catch (Exception e) {
      throw new SourceExpressionErrorException(e);
    }
  }
}
