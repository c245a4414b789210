// Stand-in of the host platform: counts product metrics by key.
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProductMetricsAggregatedDataCollector {
  private static final Map<String, Long> COUNTS = new ConcurrentHashMap<>();

  private ProductMetricsAggregatedDataCollector() {}

  public static void recordData(String key) {
    COUNTS.merge(key, 1L, Long::sum);
  }

  public static long getCount(String key) {
    return COUNTS.getOrDefault(key, 0L);
  }
}
