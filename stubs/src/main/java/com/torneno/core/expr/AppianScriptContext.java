// Stand-in of the host platform: the context an expression runs in, with its bindings and the
// user it runs as.
package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

import java.security.Principal;
import java.util.Locale;

public class AppianScriptContext implements Session {
  private static final EvaluationEnvironment EXPRESSION_ENVIRONMENT = new EvaluationEnvironment();

  private final Principal serviceContext;
  private AppianBindings bindings;
  private String scope;

  AppianScriptContext(Principal serviceContext, AppianBindings bindings) {
    this.serviceContext = serviceContext;
    this.bindings = bindings;
    this.scope = "local";
  }

  public AppianBindings getBindings() {
    return bindings;
  }

  public void setBindings(AppianBindings bindings, String scope) {
    this.bindings = bindings;
    this.scope = scope;
  }

  public String getScope() {
    return scope;
  }

  public Value<?> getAttributeOrNull(Id id) {
    return bindings.get(id);
  }

  /** The user the expression runs as. */
  public Principal getServiceContext() {
    return serviceContext;
  }

  public Session getSession() {
    return this;
  }

  public Locale getLocale() {
    return Locale.getDefault();
  }

  public EvaluationEnvironment getExpressionEnvironment() {
    return EXPRESSION_ENVIRONMENT;
  }

  public AppianScriptContext getAppianTopParent() {
    return this;
  }
}
