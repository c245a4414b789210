// Stand-in of the host platform: times a piece of work and logs it at debug level.
package com.torneno.tracing;

import java.util.function.Supplier;
import java.util.logging.Logger;

public final class TracingHelper {
  private static final Logger LOGGER = Logger.getLogger(TracingHelper.class.getName());

  private TracingHelper() {}

  public static <T> T traceDebug(String name, Supplier<T> work) {
    long start = System.nanoTime();
    try {
      return work.get();
    } finally {
      LOGGER.fine(() -> name + " took " + (System.nanoTime() - start) / 1000 + " us");
    }
  }
}
