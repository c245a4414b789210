/*
 * Checks how the converter bean turns a row value into the Java object stored for a target type,
 * using one script context built for the NONE subtype. Each case calls convert with a value and a
 * type, then asserts the result or that SourceExpressionErrorException is thrown.
 */
package com.torneno.xbr.converters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.datasync.error.SourceExpressionErrorException;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.xbr.TestHost;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/**
 * Conversion of row values to the stored types, by the converter bean.
 */
class AppianTypeToAdsTypeConverterImplTest {
  private static final TestHost HOST = new TestHost();
  /**
   * One context for every case, built once from the shared host.
   */
  private static final AppianScriptContext CONTEXT = HOST.context(RecordSourceSubType.NONE);

  @Test
  void booleansAndTimesKeepNullsAndConvertTheRest() {
    // 1 converts to true, and 2 converts to false.
    assertEquals(true, convert(Type.BOOLEAN.valueOf(1), Type.BOOLEAN));
    assertEquals(false, convert(Type.BOOLEAN.valueOf(2), Type.BOOLEAN));
    // A null boolean stays null rather than becoming false.
    assertNull(convert(Type.BOOLEAN.nullValue(), Type.BOOLEAN));
    // 5,400,000 ms is 90 minutes, so the time is 01:30:00.
    assertEquals(Time.valueOf("01:30:00"), convert(Type.TIME.valueOf(5_400_000), Type.TIME));
    assertNull(convert(Type.TIME.nullValue(), Type.TIME));
  }

  @Test
  void datesAndTimestampsConvertIntoEachOther() {
    // The fraction in 1.75 is dropped when a timestamp with timezone becomes a date.
    assertEquals(Date.valueOf("2000-01-02"), convert(Type.TIMESTAMP_WITH_TZ.valueOf(1.75), Type.DATE));
    // 1.5 keeps its half day as 12:00 on the same date that 1.75 gives.
    assertEquals(Timestamp.valueOf("2000-01-02 12:00:00"), convert(Type.TIMESTAMP.valueOf(1.5), Type.TIMESTAMP));
  }

  @Test
  void aValueThatCannotConvertFails() {
    // A string that parses as an integer converts; one that does not parse throws.
    assertEquals(12, convert(Type.STRING.valueOf("12"), Type.INTEGER));
    assertThrows(SourceExpressionErrorException.class, () -> convert(Type.STRING.valueOf("twelve"), Type.INTEGER));
    // A type the converter does not store fails, unless the value is null.
    assertThrows(SourceExpressionErrorException.class, () -> convert(Type.MAP.valueOf(ImmutableDictionary.empty()), Type.MAP));
    assertNull(convert(Type.MAP.nullValue(), Type.MAP));
  }

  private static Object convert(Value<?> value, Type<?> type) {
    return HOST.converter.convert(value, type, CONTEXT);
  }
}
