/*
 * Builds the plug-in context through HostExample and gives tests its evaluator, converter and
 * toggle beans, plus a script context provider. Static helpers register rules in the RuleRegistry
 * and build rule inputs and row values. reader() joins the beans into an ExpressionDataReader over
 * a source with two fields, id and name. Registered rules stay in the registry, so each helper
 * returns only the new UUID. Tests then pass that UUID to readers, functions or connectors.
 */
package com.torneno.xbr;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.appian.xbr.ExpressionSourceRuleInput;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRegistry;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.host.HostExample;
import com.torneno.host.HostScriptContextProvider;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.xbr.converters.AppianTypeToAdsTypeConverter;
import com.torneno.xbr.evaluator.ExpressionEvaluator;
import com.torneno.xbr.exceptions.ExpressionSourceExceptionTranslator;
import com.torneno.xbr.query.ExpressionDataReader;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Joins the plug-in as the start does: its Spring config beside the stand-in host beans, and readers
 * built on the evaluator and converter beans. Rules get fresh UUIDs, so tests share the registry.
 */
public final class TestHost {
  public final AnnotationConfigApplicationContext spring;
  public final ExpressionEvaluator evaluator;
  public final AppianTypeToAdsTypeConverter converter;
  public final FeatureToggleClient toggles;
  /**
   * Made here with the string tester, not taken from the Spring context.
   */
  public final HostScriptContextProvider contexts = new HostScriptContextProvider("tester");

  /**
   * The feature names go to loadPlugin, so each distinct set of toggles needs its own TestHost and
   * its own context.
   */
  public TestHost(String... enabledFeatures) {
    spring = HostExample.loadPlugin(enabledFeatures);
    evaluator = spring.getBean(ExpressionEvaluator.class);
    converter = spring.getBean(AppianTypeToAdsTypeConverter.class);
    toggles = spring.getBean(FeatureToggleClient.class);
  }

  public AppianScriptContext context(RecordSourceSubType subType) {
    return contexts.getScriptContext(subType);
  }

  public ExpressionDataReader reader(String rule, String partialRule, RecordSourceSubType subType, String sourceContextExpr) {
    // Readers use a fixed schema of id as Integer and name as String, with the flag true only on
    // id, so rows read through a reader use these two fields.
    ReadOnlyRecordSource source = new ReadOnlyRecordSource(List.of(
        new ReadOnlyRecordSourceField("id", Type.INTEGER.getTypeId(), true),
        new ReadOnlyRecordSourceField("name", Type.STRING.getTypeId(), false)), sourceContextExpr);
    // The record type name is fixed, and each reader gets a new exception translator.
    return new ExpressionDataReader(evaluator, rule, partialRule, source, converter, contexts, "record-type",
        new ExpressionSourceExceptionTranslator(), subType);
  }

  /** The message of the failure that reading the first batch of the rule raises. */
  public String readFailure(String rule, RecordSourceSubType subType) {
    ExpressionDataReader reader = reader(rule, null, subType, null);
    // Reads one batch of up to 10 rows from the initial cursor; the test fails unless a
    // RecordDataSyncException is thrown.
    return assertThrows(RecordDataSyncException.class, () -> reader.readNext(reader.getInitialCursor(), 10)).getMessage();
  }

  public static String rule(List<ExpressionSourceRuleInput> inputs,
      BiFunction<Map<String, Value<?>>, AppianScriptContext, Value<?>> body) {
    // Short form: a non-system expression rule with no references.
    return rule(RuleType.EXPRESSION_RULE, false, Map.of(), inputs, body);
  }

  public static String rule(RuleType type, boolean system, Map<Id, Evaluable> references,
      List<ExpressionSourceRuleInput> inputs, BiFunction<Map<String, Value<?>>, AppianScriptContext, Value<?>> body) {
    // A random UUID for each rule keeps registrations apart across tests that share the registry.
    return RuleRegistry.register(new Rule(UUID.randomUUID().toString(), type, system, inputs, references, body)).getUuid();
  }

  /** A rule without inputs that returns the value. */
  public static String returning(Value<?> result) {
    return rule(List.of(), (inputs, context) -> result);
  }

  public static ExpressionSourceRuleInput input(String name, Type<?> type) {
    // The id is input- followed by the name, and the input is single; input("page", Type.STRING)
    // gives the id input-page.
    return new ExpressionSourceRuleInput("input-" + name, name, type.getTypeId(), false);
  }

  /** A row from alternating field names and values. */
  public static ImmutableDictionary row(Object... fieldsAndValues) {
    // A LinkedHashMap keeps the fields in the order given.
    Map<String, Value<?>> row = new LinkedHashMap<>();
    // Steps by two, pairing each name with the element after it. An odd count fails with
    // ArrayIndexOutOfBoundsException on the last name, and a name that is not a String fails with
    // ClassCastException.
    for (int i = 0; i < fieldsAndValues.length; i += 2) {
      row.put((String) fieldsAndValues[i], (Value<?>) fieldsAndValues[i + 1]);
    }
    return ImmutableDictionary.of(row);
  }

  public static Value<ImmutableDictionary[]> rows(ImmutableDictionary... rows) {
    return Type.LIST_OF_MAP.valueOf(rows);
  }

  /** Rows with ids from and to, inclusive, each named after its id. */
  public static Value<ImmutableDictionary[]> people(int from, int to) {
    // people(1, 3) gives three rows with ids 1, 2 and 3, named person 1 to person 3; a from above
    // to gives no rows.
    return rows(IntStream.rangeClosed(from, to)
        .mapToObj(id -> row("id", Type.INTEGER.valueOf(id), "name", Type.STRING.valueOf("person " + id)))
        .toArray(ImmutableDictionary[]::new));
  }

  public static List<Object> ids(List<Map<String, Object>> rows) {
    // Takes the id value from each row a reader returned, keeping the row order.
    return rows.stream().map(row -> row.get("id")).toList();
  }

  public static List<Object> ids(Object... ids) {
    // Expected ids as a list, so that they compare by equals with the list the other overload
    // returns.
    return Arrays.asList(ids);
  }
}
