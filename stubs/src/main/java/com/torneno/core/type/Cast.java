// Stand-in of the host platform: conversions between engine storage and Java date and time types.
package com.torneno.core.type;

import com.torneno.core.expr.portable.Type;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

/**
 * Dates count days and timestamps fractional days since 2000-01-01 (UTC); times count milliseconds
 * since midnight.
 */
public final class Cast {
  private static final LocalDateTime EPOCH = LocalDateTime.of(2000, 1, 1, 0, 0);
  private static final long MILLIS_PER_DAY = 86_400_000L;

  private Cast() {}

  public static Date toJavaDate(Integer days) {
    return isNull(days) ? null : Date.valueOf(EPOCH.toLocalDate().plusDays(days));
  }

  public static Time toJavaTime(Integer millis) {
    return isNull(millis) ? null : Time.valueOf(LocalTime.ofNanoOfDay(millis * 1_000_000L));
  }

  public static Timestamp toTimestamp(Double days) {
    return days == null ? null : Timestamp.valueOf(EPOCH.plus(Math.round(days * MILLIS_PER_DAY), ChronoUnit.MILLIS));
  }

  /** Epoch milliseconds to the TIMESTAMP storage. */
  public static Double toKTimestamp(long millis) {
    return (millis - EPOCH.toInstant(ZoneOffset.UTC).toEpochMilli()) / (double) MILLIS_PER_DAY;
  }

  private static boolean isNull(Integer storage) {
    return storage == null || storage.equals(Type.INTEGER.nullOf());
  }
}
