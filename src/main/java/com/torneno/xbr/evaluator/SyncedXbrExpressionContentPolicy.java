/*
 * Decides whether an expression synced into a record may run by scanning a map of Ids to
 * Evaluables. It rejects blocked query functions, custom plugin functions, plugin component rules
 * and query rules. A relaxed flag set at construction chooses between two blocklists of system
 * functions, and the relaxed list omits the record-type and record-identifier query functions. The
 * first violation ends the scan with false.
 */
package com.torneno.xbr.evaluator;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.PortableFunctionEvaluator;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.rule.PluginComponentRule;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.record.service.expression.contentvalidation.ExpressionContentPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SyncedXbrExpressionContentPolicy implements ExpressionContentPolicy {

  private static final List<String> RELAXED_BLOCKED_FUNCTIONS_LIST =
      Arrays.asList(
          "query",
          "queryentity",
          "queryprocessanalytics",
          "queryrecord",
          "executestoredprocedureforquery",
          "executestoredprocedureonsave");

  /**
   * Each pattern matches a whole function key, optionally followed by a version suffix. For query
   * it accepts query and query_v2, but not queryentity or myquery.
   */
  static final List<Pattern> RELAXED_BLOCKED_FUNCTIONS_PATTERNS =
      SyncedXbrExpressionContentPolicy.RELAXED_BLOCKED_FUNCTIONS_LIST.stream()
          .map(f -> Pattern.compile(String.format("^%s(|_v\\d+)$", f)))
          .collect(Collectors.toList());

  /**
   * Built as a separate copy, so the additions in the static block below reach only the normal
   * list.
   */
  static final List<Pattern> NORMAL_BLOCKED_FUNCTIONS_PATTERNS = new ArrayList<>(RELAXED_BLOCKED_FUNCTIONS_PATTERNS);

  static {
    String queryRecord = "(queryrecordtype|queryrecordbyidentifier)";
    NORMAL_BLOCKED_FUNCTIONS_PATTERNS.add(Pattern.compile(String.format("^%s(|_v\\d+)$", queryRecord)));

  }

  private boolean isRelaxed;
  public SyncedXbrExpressionContentPolicy(boolean isRelaxed){
    this.isRelaxed = isRelaxed;
  }

  @Override
  public boolean isConforming(Map<Id, Evaluable> evaluableMap) {
    Set<String> allPlugins = getAllPluginKeys();
    for (Map.Entry<Id, Evaluable> kv : evaluableMap.entrySet()) {
      Domain domain = kv.getKey().getDomain();
      // Only system-domain keys are checked against the blocklists; keys in other domains are
      // still compared with plugin names below.
      if (Domain.SYS == domain) {
        List<Pattern> patterns =
            isRelaxed
            ? RELAXED_BLOCKED_FUNCTIONS_PATTERNS
            : NORMAL_BLOCKED_FUNCTIONS_PATTERNS;
        for (Pattern p : patterns) {
          Matcher m = p.matcher(kv.getKey().getKey());
          if (m.find()) {
            return false;
          }
        }
      }
      // Keys outside the rule domain that equal a custom plugin function name are rejected, so a
      // rule whose key equals a plugin name still passes this check.
      if (Domain.RULE != domain && allPlugins.contains(kv.getKey().getKey())) {
        return false;
      }
      if (kv.getValue() instanceof PluginComponentRule) {
        return false;
      }
      // Rules are also rejected by their type, whatever domain their key is in.
      if (kv.getValue() instanceof Rule
          && RuleType.QUERY_RULE.equals(((Rule) kv.getValue()).getType())) {
        return false;
      }
    }
    // An empty map conforms.
    return true;
  }

  /**
   * Called once per isConforming call; subclasses can override it to supply a different set of
   * plugin keys.
   */
  protected Set<String> getAllPluginKeys() {
    PortableFunctionEvaluator pluginRepo = EvaluationEnvironment.getPortableFunctionEvaluator();
    return pluginRepo.getPortableFunctionEvaluatorCustomPluginFunctions();
  }
}
