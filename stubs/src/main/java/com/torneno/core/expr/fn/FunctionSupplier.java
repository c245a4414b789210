// Stand-in of the host platform: hands a plug-in's functions to the engine by id.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import java.util.Map;

public class FunctionSupplier {
  private final Map<Id, Function> functions;

  public FunctionSupplier(Map<Id, Function> functions) {
    this.functions = Map.copyOf(functions);
  }

  public Function getFunction(Id id) {
    return functions.get(id);
  }
}
