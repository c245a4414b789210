// Stand-in of the host platform: a rule, with its inputs, what it references and a Java body that
// takes its named inputs and the context.
package com.torneno.core.expr.rule;

import com.appian.xbr.ExpressionSourceRuleInput;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class Rule implements Evaluable {
  private final String uuid;
  private final RuleType type;
  private final boolean system;
  private final List<ExpressionSourceRuleInput> inputs;
  private final Map<Id, Evaluable> references;
  private final BiFunction<Map<String, Value<?>>, AppianScriptContext, Value<?>> body;

  public Rule(String uuid, RuleType type, boolean system, List<ExpressionSourceRuleInput> inputs,
      Map<Id, Evaluable> references, BiFunction<Map<String, Value<?>>, AppianScriptContext, Value<?>> body) {
    this.uuid = uuid;
    this.type = type;
    this.system = system;
    this.inputs = List.copyOf(inputs);
    this.references = Map.copyOf(references);
    this.body = body;
  }

  public String getUuid() {
    return uuid;
  }

  public RuleType getType() {
    return type;
  }

  public boolean isSystem() {
    return system;
  }

  public List<ExpressionSourceRuleInput> getInputs() {
    return inputs;
  }

  /** The functions and rules that the rule's definition references. */
  public Map<Id, Evaluable> getReferences() {
    return references;
  }

  public Value<?> eval(Map<String, Value<?>> arguments, AppianScriptContext context) {
    return body.apply(arguments, context);
  }
}
