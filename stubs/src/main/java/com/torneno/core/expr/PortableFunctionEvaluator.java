// Stand-in of the host platform: knows the names of the installed plug-in functions.
package com.torneno.core.expr;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PortableFunctionEvaluator {
  private final Set<String> customPluginFunctions = ConcurrentHashMap.newKeySet();

  public void installCustomPluginFunction(String name) {
    customPluginFunctions.add(name);
  }

  public Set<String> getPortableFunctionEvaluatorCustomPluginFunctions() {
    return Set.copyOf(customPluginFunctions);
  }
}
