// Stand-in of the host platform: the start. It does what the host does: loads the plug-in's Spring
// configuration beside the host's beans, registers a few rules, calls the plug-in's functions and
// runs its connectors and readers, printing what comes back.
package com.torneno.host;

import com.appian.xbr.ExpressionSourceRuleInput;
import com.appian.xbr.ExpressionSourceRuleService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRegistry;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.data.query.BatchWithCursor;
import com.torneno.record.service.expression.contentvalidation.ExpressionContentPolicyValidator;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.recorddocuments.sync.SystemDocumentContentService;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.xbr.ExpressionBackedRecordsReplicatedSpringConfig;
import com.torneno.xbr.connector.ExpressionConnector;
import com.torneno.xbr.connector.TransformationConnector;
import com.torneno.xbr.converters.AppianTypeToAdsTypeConverter;
import com.torneno.xbr.evaluator.ExpressionEvaluator;
import com.torneno.xbr.evaluator.functions.GetBatchRuleInputFunction;
import com.torneno.xbr.evaluator.functions.GetExpressionSourceRuleInputsFunction;
import com.torneno.xbr.evaluator.functions.ValidateExpressionSourceRuleInputsFunction;
import com.torneno.xbr.exceptions.ExpressionSourceExceptionTranslator;
import com.torneno.xbr.query.ExpressionCursor;
import com.torneno.xbr.query.ExpressionDataReader;
import com.torneno.xbr.query.SystemDocumentDataReader;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class HostExample {
  private static final int PAGE_SIZE = 3;
  private static final List<ImmutableDictionary> EMPLOYEES = List.of(
      employee(1, "Ada", 5200.5, true, 8000),
      employee(2, "Grace", 6100.0, true, 8400),
      employee(3, "Edsger", 4900.25, false, 9100),
      employee(4, "Barbara", 5800.0, true, 9500),
      employee(5, "Donald", 6300.75, false, 9650));

  private HostExample() {}

  public static void main(String[] args) throws Exception {
    AnnotationConfigApplicationContext spring = loadPlugin();
    ExpressionEvaluator evaluator = spring.getBean(ExpressionEvaluator.class);
    AppianTypeToAdsTypeConverter converter = spring.getBean(AppianTypeToAdsTypeConverter.class);
    FunctionSupplier functions = spring.getBean(FunctionSupplier.class);
    FeatureToggleClient featureToggles = spring.getBean(FeatureToggleClient.class);
    HostScriptContextProvider contextProvider = new HostScriptContextProvider("host.user");

    // A source paged by batchNumber, its partial sync, a system rule that reads the source context
    // and a transformation source.
    RuleRegistry.register(new Rule("employees", RuleType.EXPRESSION_RULE, false,
        List.of(new ExpressionSourceRuleInput("in-1", "batchNumber", Type.INTEGER.getTypeId(), false)), Map.of(),
        (inputs, context) -> page(Type.INTEGER.castStorage(inputs.get("batchNumber"), context))));
    RuleRegistry.register(new Rule("employeesById", RuleType.EXPRESSION_RULE, false,
        List.of(new ExpressionSourceRuleInput("in-2", "identifiers", Type.INTEGER.getTypeId(), true)), Map.of(),
        (inputs, context) -> {
          Set<Value<?>> ids = Set.copyOf(Arrays.stream((Variant[]) inputs.get("identifiers").getValue())
              .map(Variant::getValue).toList());
          return listOfMaps(EMPLOYEES.stream().filter(row -> ids.contains(row.get("id"))).toList());
        }));
    RuleRegistry.register(new Rule("departmentHeads", RuleType.EXPRESSION_RULE, true, List.of(), Map.of(),
        (inputs, context) -> listOfMaps(List.of(ImmutableDictionary.of(Map.of(
            "id", Type.INTEGER.valueOf(1),
            "department", Devariant.devariant(context.getAttributeOrNull(ExpressionEvaluator.SOURCE_CONTEXT_BINDING))))))));
    RuleRegistry.register(new Rule("salaryBands", RuleType.EXPRESSION_RULE, false,
        List.of(new ExpressionSourceRuleInput("in-3", "batchNumber", Type.INTEGER.getTypeId(), false)), Map.of(),
        (inputs, context) -> listOfMaps(EMPLOYEES.stream().map(row -> ImmutableDictionary.of(Map.of(
            "id", row.get("id"),
            "band", Type.STRING.valueOf(Type.DOUBLE.castStorage(row.get("salary"), context) > 6000 ? "high" : "standard"))))
            .toList())));

    AppianScriptContext context = contextProvider.getScriptContext(RecordSourceSubType.NONE);
    Value<?> uuid = Type.STRING.valueOf("employees");
    System.out.println("== Functions");
    System.out.println("rule inputs: " + functions.getFunction(GetExpressionSourceRuleInputsFunction.FN_ID)
        .eval(EvalPath.init(), new Value[] {uuid}, context));
    System.out.println("batch rule input: " + functions.getFunction(GetBatchRuleInputFunction.FN_ID)
        .eval(EvalPath.init(), new Value[] {uuid}, context));
    System.out.println("validate: " + functions.getFunction(ValidateExpressionSourceRuleInputsFunction.FN_ID)
        .eval(EvalPath.init(), new Value[] {uuid, Type.BOOLEAN.valueOf(0)}, context));

    System.out.println("== Field inference");
    ExpressionConnector connector = new ExpressionConnector(evaluator, contextProvider, "employees", featureToggles);
    System.out.println("tables: " + connector.getTables());
    connector.getFields("").forEach(field -> System.out.println("field: " + field));
    new TransformationConnector(evaluator, contextProvider, "salaryBands", featureToggles).getFields("")
        .forEach(field -> System.out.println("transformation field: " + field));

    System.out.println("== Bulk sync");
    ReadOnlyRecordSource source = new ReadOnlyRecordSource(List.of(
        new ReadOnlyRecordSourceField("id", Type.INTEGER.getTypeId(), true),
        new ReadOnlyRecordSourceField("name", Type.STRING.getTypeId(), false),
        new ReadOnlyRecordSourceField("salary", Type.DOUBLE.getTypeId(), false),
        new ReadOnlyRecordSourceField("active", Type.BOOLEAN.getTypeId(), false),
        new ReadOnlyRecordSourceField("hired", Type.DATE.getTypeId(), false)), null);
    ExpressionDataReader reader = new ExpressionDataReader(evaluator, "employees", "employeesById", source, converter,
        contextProvider, "employee-record-type", new ExpressionSourceExceptionTranslator(), RecordSourceSubType.NONE);
    readAll(reader, 2);
    System.out.println("preview: " + sorted(reader.readPreview(2).getRows()));
    System.out.println("preview count: " + reader.readPreviewTotalCount(10));
    System.out.println("partial sync of 2 and 5: " + sorted(reader.readInnerAllColumns(Set.of(2, 5)).getRows()));

    System.out.println("== Source context");
    ReadOnlyRecordSource headsSource = new ReadOnlyRecordSource(List.of(
        new ReadOnlyRecordSourceField("id", Type.INTEGER.getTypeId(), true),
        new ReadOnlyRecordSourceField("department", Type.STRING.getTypeId(), false)), "\"Research\"");
    readAll(new ExpressionDataReader(evaluator, "departmentHeads", null, headsSource, converter, contextProvider,
        "head-record-type", new ExpressionSourceExceptionTranslator(), RecordSourceSubType.NONE), 10);

    System.out.println("== System documents");
    SystemDocumentContentService documents = new SystemDocumentContentService();
    documents.addVersion(101L, "handbook.pdf");
    documents.addVersion(102L, "policy.docx");
    documents.addVersion(103L, "logo.png");
    readAll(new SystemDocumentDataReader(evaluator, null, new ReadOnlyRecordSource(List.of(), null), converter,
        contextProvider, "document-record-type", new ExpressionSourceExceptionTranslator(), RecordSourceSubType.NONE,
        documents), 2);
    spring.close();
  }

  /** Loads the plug-in's configuration beside the host's beans, with the given features turned on. */
  public static AnnotationConfigApplicationContext loadPlugin(String... enabledFeatures) {
    AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
    spring.registerBean(SpringSecurityContext.class);
    spring.registerBean(FeatureToggleClient.class, () -> new FeatureToggleClient(enabledFeatures));
    spring.registerBean(ExtendedDataTypeProvider.class);
    spring.registerBean(ExpressionContentPolicyValidator.class);
    spring.registerBean(ExpressionSourceRuleService.class, RuleRegistry::new);
    spring.register(ExpressionBackedRecordsReplicatedSpringConfig.class);
    spring.refresh();
    return spring;
  }

  private static void readAll(ExpressionDataReader reader, int limit) {
    ExpressionCursor cursor = reader.getInitialCursor();
    BatchWithCursor<ExpressionCursor> batch;
    do {
      batch = reader.readNext(cursor, limit);
      System.out.printf("batch at page %d, offset %d: %s%n",
          cursor.getSourcePageNumber(), cursor.getPageOffset(), sorted(batch.getRows()));
      cursor = batch.getNextCursor();
    } while (batch.hasMore());
  }

  private static List<Map<String, Object>> sorted(List<Map<String, Object>> rows) {
    return rows.stream().<Map<String, Object>>map(TreeMap::new).toList();
  }

  private static Value<ImmutableDictionary[]> page(int batchNumber) {
    int from = Math.min(EMPLOYEES.size(), (batchNumber - 1) * PAGE_SIZE);
    return listOfMaps(EMPLOYEES.subList(from, Math.min(EMPLOYEES.size(), from + PAGE_SIZE)));
  }

  private static Value<ImmutableDictionary[]> listOfMaps(List<ImmutableDictionary> rows) {
    return Type.LIST_OF_MAP.valueOf(rows.toArray(ImmutableDictionary[]::new));
  }

  private static ImmutableDictionary employee(int id, String name, double salary, boolean active, int hiredDays) {
    return FluentImmutableDictionary.create()
        .put("id", Type.INTEGER.valueOf(id))
        .put("name", Type.STRING.valueOf(name))
        .put("salary", Type.DOUBLE.valueOf(salary))
        .put("active", Type.BOOLEAN.valueOf(active ? 1 : 0))
        .put("hired", Type.DATE.valueOf(hiredDays))
        .toImmutableDictionary();
  }
}
