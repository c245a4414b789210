package com.torneno.xbr.converters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Converts a typed value from the engine to the ADS type expected by the data source
 */
public interface AppianTypeToAdsTypeConverter {
  /**
   * @param value the raw value from the engine, e.g. {@code Value<?>}
   * @param type the engine type to represent the given value
   * @param context the script context to use for engine operations
   * @return the converted value, represented as an ADS type
   */
  Object convert(Value value, Type type, AppianScriptContext context);
}
