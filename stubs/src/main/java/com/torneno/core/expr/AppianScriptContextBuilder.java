// Stand-in of the host platform: builds a script context.
package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;

import java.security.Principal;

public final class AppianScriptContextBuilder {
  private Principal serviceContext;
  private AppianBindings bindings = new AppianBindings();

  private AppianScriptContextBuilder() {}

  public static AppianScriptContextBuilder init() {
    return new AppianScriptContextBuilder();
  }

  public AppianScriptContextBuilder serviceContext(Principal serviceContext) {
    this.serviceContext = serviceContext;
    return this;
  }

  public AppianScriptContextBuilder bindings(AppianBindings bindings) {
    this.bindings = bindings;
    return this;
  }

  public AppianScriptContext build() {
    return new AppianScriptContext(serviceContext, bindings);
  }
}
