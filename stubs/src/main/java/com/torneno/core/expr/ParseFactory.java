// Stand-in of the host platform: parses and evaluates the expressions that the plug-in writes: a
// rule invocation #"uuid"(...) with positional or named arguments read from the bindings, a quoted
// text or an integer literal.
package com.torneno.core.expr;

import com.appian.xbr.ExpressionSourceRuleInput;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParseFactory {
  private static final Pattern INVOCATION = Pattern.compile("#\"([^\"]+)\"\\((.*)\\)", Pattern.DOTALL);
  private static final Pattern ARGUMENT = Pattern.compile("(?:(\\w+):\\s*)?(\\w+)!(\\w+)");
  private static final Pattern TEXT = Pattern.compile("\"([^\"]*)\"");
  private static final Pattern INTEGER_LITERAL = Pattern.compile("-?\\d{1,9}");

  private final String text;

  private ParseFactory(String text) {
    this.text = text.trim();
  }

  public static ParseFactory create(String text) {
    return new ParseFactory(text);
  }

  /** The UUID of the rule that the expression invokes, or null when it invokes none. */
  public String getInvokedRuleUuid() {
    Matcher invocation = INVOCATION.matcher(text);
    return invocation.matches() ? invocation.group(1) : null;
  }

  /**
   * In this stub only integer literals of up to nine digits, quoted text without inner quotes and
   * one rule invocation whose arguments are bound prefix!name identifiers evaluate. Anything else
   * throws ScriptException, unlike the host language, which also has function calls and operators.
   */
  public Value<?> eval(AppianScriptContext context) throws ScriptException {
    if (INTEGER_LITERAL.matcher(text).matches()) {
      return Type.INTEGER.valueOf(Integer.valueOf(text));
    }
    Matcher quoted = TEXT.matcher(text);
    if (quoted.matches()) {
      return Type.STRING.valueOf(quoted.group(1));
    }
    Matcher invocation = INVOCATION.matcher(text);
    if (!invocation.matches()) {
      throw new ScriptException("Invalid expression: " + text);
    }
    Rule rule = RuleRegistry.find(invocation.group(1));
    if (rule == null) {
      throw new ScriptException("No rule with UUID " + invocation.group(1));
    }
    Map<String, Value<?>> inputs = readArguments(rule.getInputs(), invocation.group(2).trim(), context);
    try {
      return rule.eval(inputs, context);
    } catch (RuntimeException e) {
      throw new ScriptException(e);
    }
  }

  private static Map<String, Value<?>> readArguments(
      List<ExpressionSourceRuleInput> ruleInputs, String arguments, AppianScriptContext context)
      throws ScriptException {
    Map<String, Value<?>> inputs = new HashMap<>();
    String[] parts = arguments.isEmpty() ? new String[0] : arguments.split(",");
    for (int i = 0; i < parts.length; i++) {
      Matcher argument = ARGUMENT.matcher(parts[i].trim());
      if (!argument.matches()) {
        throw new ScriptException("Invalid argument: " + parts[i]);
      }
      String name = argument.group(1) != null ? argument.group(1)
          : i < ruleInputs.size() ? ruleInputs.get(i).getName() : null;
      if (name == null || ruleInputs.stream().noneMatch(input -> input.getName().equals(name))) {
        throw new ScriptException("The rule has no input for argument " + parts[i].trim());
      }
      Value<?> value = context.getAttributeOrNull(new Id(domain(argument.group(2)), argument.group(3)));
      if (value == null) {
        throw new ScriptException("Nothing is bound to " + argument.group(2) + "!" + argument.group(3));
      }
      inputs.put(name, value);
    }
    return inputs;
  }

  private static Domain domain(String prefix) throws ScriptException {
    for (Domain domain : Domain.values()) {
      if (domain.getPrefix().equals(prefix)) {
        return domain;
      }
    }
    throw new ScriptException("Unknown domain " + prefix);
  }
}
