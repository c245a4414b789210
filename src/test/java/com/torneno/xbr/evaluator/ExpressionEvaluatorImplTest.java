/*
 * Checks the evaluator and the ExpressionDataReader that sync jobs use. It covers which rule input
 * shapes count as paging, how cursors feed batchNumber, lastSuccessfulSync and nextPageUri to a
 * rule, how results are checked, and how content policies block functions. Rules are Java lambdas
 * registered through TestHost, so a test can record the inputs a rule saw or return a chosen
 * value. It then reads through a reader and compares rows, next cursors or exception messages.
 * Full reads fail with a Source page prefix, while partial sync through readInnerAllColumns throws
 * partial-sync exceptions without it.
 */
package com.torneno.xbr.evaluator;

import static com.torneno.xbr.TestHost.ids;
import static com.torneno.xbr.TestHost.input;
import static com.torneno.xbr.TestHost.people;
import static com.torneno.xbr.TestHost.returning;
import static com.torneno.xbr.TestHost.row;
import static com.torneno.xbr.TestHost.rows;
import static com.torneno.xbr.TestHost.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.xbr.ExpressionSourceRuleInput;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.evaluationstatus.EvaluationStatusService;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.IntegrationErrorConstants;
import com.torneno.core.expr.portable.cdt.PageResponseConstants;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.rule.PluginComponentRule;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRegistry;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.core.type.Cast;
import com.torneno.record.data.query.BatchWithCursor;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.RetriablePartialSyncExpressionErrorException;
import com.torneno.record.datasync.error.SourceExpressionErrorException;
import com.torneno.record.datasync.error.UnretriablePartialSyncExpressionErrorException;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.xbr.TestHost;
import com.torneno.xbr.query.ExpressionCursor;
import com.torneno.xbr.query.ExpressionDataReader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The rules that the sync jobs rest on: rule inputs, paging, result checks and content policies.
 */
class ExpressionEvaluatorImplTest {
  private static final TestHost HOST = new TestHost();
  private static final RecordSourceSubType NONE = RecordSourceSubType.NONE;
  private static final RecordSourceSubType TRANSFORMATION = RecordSourceSubType.TRANSFORMATION;
  /**
   * A cursor from the one-argument constructor, used with the cursor overload of
   * isSourcePagingEnabled; the outcomes below treat it as carrying a last sync time.
   */
  private static final ExpressionCursor LAST_SYNC = new ExpressionCursor(1_000L);
  private static final ExpressionSourceRuleInput BATCH_NUMBER = input("batchNumber", Type.INTEGER);
  private static final ExpressionSourceRuleInput LAST_SUCCESSFUL_SYNC = input("lastSuccessfulSync", Type.TIMESTAMP);
  /**
   * Returns null for any arguments; only its place among a rule's references matters to the policy
   * checks.
   */
  private static final Function FUNCTION = new Function() {
    @Override
    public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) {
      return Value.getNull();
    }
  };

  @Test
  void ruleInputShapesAreValidatedWithAnErrorCodeForEachInvalidOne() {
    // paging returns a Boolean for a valid shape and the error code string otherwise.
    assertEquals(false, paging(NONE, null));
    assertEquals(true, paging(NONE, null, input("page", Type.STRING)));
    // With a last sync cursor, lastSuccessfulSync alone means no paging, and adding batchNumber
    // turns paging on.
    assertEquals(false, paging(NONE, LAST_SYNC, LAST_SUCCESSFUL_SYNC));
    assertEquals(true, paging(NONE, LAST_SYNC, LAST_SUCCESSFUL_SYNC, BATCH_NUMBER));
    assertEquals(true, paging(TRANSFORMATION, null, BATCH_NUMBER));
    // A multiple batchNumber is refused.
    assertEquals("SXBR_INVALID_RULE_INPUT",
        paging(NONE, null, new ExpressionSourceRuleInput("i", "batchNumber", 1, true)));
    // Without a last sync cursor, lastSuccessfulSync beside batchNumber gets the general code.
    assertEquals("SXBR_INVALID_RULE_INPUT", paging(NONE, null, LAST_SUCCESSFUL_SYNC, BATCH_NUMBER));
    // A last sync cursor without a lastSuccessfulSync input gets its own code, and a wrong paging
    // input beside lastSuccessfulSync gets another.
    assertEquals("SXBR_INVALID_RULE_INPUT_NO_PAGING_WITH_LAST_SYNC_TIME", paging(NONE, LAST_SYNC, BATCH_NUMBER));
    assertEquals("SXBR_INVALID_RULE_INPUT_PAGING_WITH_LAST_SYNC_TIME",
        paging(NONE, LAST_SYNC, LAST_SUCCESSFUL_SYNC, input("page", Type.INTEGER)));
    // A transformation accepts batchNumber alone and refuses it with a second input, or
    // lastSuccessfulSync in its place.
    assertEquals("SXBR_INVALID_TRANSFORMATION_RULE_INPUT", paging(TRANSFORMATION, null, BATCH_NUMBER, LAST_SUCCESSFUL_SYNC));
    assertEquals("SXBR_INVALID_TRANSFORMATION_RULE_INPUT", paging(TRANSFORMATION, null, LAST_SUCCESSFUL_SYNC));
  }

  @Test
  void aLastSyncTimeCursorPassesNamedArgumentsAndIsCarriedForward() {
    // Collects the argument map of each rule call, across both rules in this test.
    List<Map<String, Value<?>>> calls = new ArrayList<>();
    String rule = rule(List.of(LAST_SUCCESSFUL_SYNC, BATCH_NUMBER), (inputs, context) -> {
      calls.add(inputs);
      // The first call returns two rows and any later call returns none.
      return calls.size() == 1 ? people(1, 2) : rows();
    });
    ExpressionDataReader reader = HOST.reader(rule, null, NONE, null);
    // 86,400,000 ms, one day, goes in through the initial cursor.
    BatchWithCursor<ExpressionCursor> batch = reader.readNext(reader.getInitialCursor(86_400_000L), 10);
    // Arguments arrive by name: batch 1, and the cursor's time converted by Cast.toKTimestamp.
    assertEquals(Map.of("batchNumber", Type.INTEGER.valueOf(1),
        "lastSuccessfulSync", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(86_400_000L))), calls.get(0));
    // The next cursor carries 0, 2, no token and the same last sync time, so the following call
    // gets it again.
    assertEquals(new ExpressionCursor(0, 2, null, 86_400_000L), batch.getNextCursor());
    String lastSyncOnly = rule(List.of(LAST_SUCCESSFUL_SYNC), (inputs, context) -> {
      calls.add(inputs);
      return people(1, 1);
    });
    ExpressionDataReader lastSyncReader = HOST.reader(lastSyncOnly, null, NONE, null);
    assertEquals(ids(1), ids(lastSyncReader.readNext(lastSyncReader.getInitialCursor(0L), 10).getRows()));
    // A rule that declares only lastSuccessfulSync gets no batchNumber argument.
    assertEquals(Set.of("lastSuccessfulSync"), calls.get(1).keySet());
  }

  @Test
  void pageResponseTokensCarryTheNextPageAndAnEmptyTokenEndsPaging() {
    // A record type with the page response name and the fields data and nextPage, so the rule can
    // return a page response.
    Type<Record> pageResponse = Type.record(PageResponseConstants.QNAME, "data", "nextPage");
    List<Value<?>> tokens = new ArrayList<>();
    String rule = rule(List.of(input("nextPageUri", Type.STRING)), (inputs, context) -> {
      Value<?> token = inputs.get("nextPageUri");
      tokens.add(token);
      // With no token yet the rule returns two rows and the token p2; with a token it returns one
      // row and an empty token.
      return Type.VARIANT.valueOf(Variant.toVariant(pageResponse.valueOf(token.isNull()
          ? new Record(pageResponse, people(1, 2), Type.STRING.valueOf("p2"))
          : new Record(pageResponse, people(3, 3), Type.STRING.valueOf("")))));
    });
    ExpressionDataReader reader = HOST.reader(rule, null, NONE, null);
    BatchWithCursor<ExpressionCursor> first = reader.readNext(reader.getInitialCursor(), 10);
    assertTrue(first.hasMore());
    // The first page says more follows, and its cursor carries the token p2.
    assertEquals(new ExpressionCursor(0, 2, "p2"), first.getNextCursor());
    BatchWithCursor<ExpressionCursor> second = reader.readNext(first.getNextCursor(), 10);
    assertEquals(ids(3), ids(second.getRows()));
    // The empty token ends paging after the second page.
    assertFalse(second.hasMore());
    // The rule saw a null string token first, then p2.
    assertEquals(List.of(Type.STRING.nullValue(), Type.STRING.valueOf("p2")), tokens);
  }

  @Test
  void batchSizeIsLimitedMoreLooselyInTransformations() {
    // Outside transformations, 1001 rows fail against a limit of 1000, and the message names page
    // 1.
    assertEquals("Source page 1: SXBR_BATCH_LIMIT_EXCEEDED [1000, 1001]", HOST.readFailure(returning(people(1, 1001)), NONE));
    String transformation = rule(List.of(BATCH_NUMBER), (inputs, context) -> people(1, 1001));
    ExpressionDataReader reader = HOST.reader(transformation, null, TRANSFORMATION, null);
    // The same 1001 rows pass in a transformation read that asks for up to 2000.
    assertEquals(1001, reader.readNext(reader.getInitialCursor(), 2000).getRows().size());
    // readFailure asks for 10 rows, yet the message names 2000, so the transformation limit does
    // not follow the requested size.
    assertEquals("Source page 1: SXBR_BATCH_LIMIT_EXCEEDED [2000, 2001]",
        HOST.readFailure(rule(List.of(BATCH_NUMBER), (inputs, context) -> people(1, 2001)), TRANSFORMATION));
    // In partial sync the same overflow is unretriable, and the message has no page prefix.
    assertEquals("SXBR_BATCH_LIMIT_EXCEEDED [1000, 1001]", assertThrows(UnretriablePartialSyncExpressionErrorException.class,
        () -> partialSync(people(1, 1001))).getMessage());
  }

  @Test
  void integrationErrorsFailTheSyncAndAreRetriedInPartialSync() {
    // Only title and detail are set, so the message ends with an empty third item.
    Type<Record> integrationError = Type.record(IntegrationErrorConstants.QNAME, "title", "detail", "message");
    Value<Record> error = integrationError.valueOf(new Record(integrationError,
        Type.STRING.valueOf("Timeout"), Type.STRING.valueOf("no answer")));
    // The counter is read before the failure because it is shared; the failure must raise it by
    // exactly one.
    long before = ProductMetricsAggregatedDataCollector.getCount("record.sync.expression.failed.integrationError");
    assertEquals("Source page 1: SXBR_INTEGRATION_ERROR [Timeout, no answer, ]", HOST.readFailure(returning(error), NONE));
    assertEquals(before + 1, ProductMetricsAggregatedDataCollector.getCount("record.sync.expression.failed.integrationError"));
    // In partial sync the same error is retriable.
    assertEquals("SXBR_INTEGRATION_ERROR_PARTIAL_SYNC [Timeout, no answer, ]",
        assertThrows(RetriablePartialSyncExpressionErrorException.class, () -> partialSync(error)).getMessage());
  }

  @Test
  void aFailedEvaluationIsStillStopped() throws ReflectiveOperationException {
    // The private running map of the status service is read to count the evaluations in progress.
    Field running = EvaluationStatusService.class.getDeclaredField("running");
    running.setAccessible(true);
    Map<?, ?> evaluations = (Map<?, ?>) running.get(HOST.context(NONE).getExpressionEnvironment().getEvaluationStatusService());
    int before = evaluations.size();
    assertEquals("Source page 1: failed", HOST.readFailure(rule(List.of(), (inputs, context) -> {
      throw new ExpressionRuntimeException("failed");
    }), NONE));
    // After the rule throws, the map is back to its earlier size, so the failed evaluation was
    // removed.
    assertEquals(before, evaluations.size());
  }

  @Test
  void resultsMustBeListsOfMaps() {
    // The first people row, as a single map value.
    Value<?> map = Type.MAP.valueOf(people(1, 1).getValue()[0]);
    Value<Variant[]> variants = Type.LIST_OF_VARIANT.valueOf(new Variant[] {Variant.toVariant(map)});
    // A list of variants that hold maps and a single map both read as rows; a null result reads as
    // no rows.
    assertEquals(ids(1), ids(read(returning(variants))));
    assertEquals(ids(1), ids(read(returning(map))));
    assertEquals(ids(), ids(read(returning(Value.getNull()))));
    // A string, or a list that mixes a map with an integer, is rejected with the same code.
    assertEquals("Source page 1: SXBR_RESULT_INVALID_TYPE", HOST.readFailure(returning(Type.STRING.valueOf("rows")), NONE));
    assertEquals("Source page 1: SXBR_RESULT_INVALID_TYPE", HOST.readFailure(returning(Type.LIST_OF_VARIANT.valueOf(
        new Variant[] {Variant.toVariant(map), Variant.toVariant(Type.INTEGER.valueOf(2))})), NONE));
    // A transformation has its own code for a bad return.
    assertEquals("Source page 1: SXBR_INVALID_TRANSFORMATION_RETURN",
        HOST.readFailure(rule(List.of(BATCH_NUMBER), (inputs, context) -> Type.STRING.valueOf("rows")), TRANSFORMATION));
    // In partial sync a bad result is unretriable and has its own code.
    assertEquals("SXBR_RESULT_INVALID_TYPE_PARTIAL_SYNC", assertThrows(UnretriablePartialSyncExpressionErrorException.class,
        () -> partialSync(Type.INTEGER.valueOf(3))).getMessage());
  }

  @Test
  void blockedFunctionsAreRejectedByPolicy() {
    // Registers pluginFunction as a custom plug-in function so that the policy check below treats
    // it as one.
    EvaluationEnvironment.getPortableFunctionEvaluator().installCustomPluginFunction("pluginFunction");
    // A host with the query function toggle on, which relaxes the policy.
    TestHost relaxed = new TestHost("ae.mining-data-prep.enable-query-function");
    Map<Id, Evaluable> recordQuery = Map.of(new Id(Domain.SYS, "queryrecordtype_v2"), FUNCTION);
    Map<Id, Evaluable> query = Map.of(new Id(Domain.SYS, "query"), FUNCTION);
    // An outbound integration rule reference with no body.
    Map<Id, Evaluable> integration = Map.of(new Id(Domain.RULE, "call"),
        new Rule("call", RuleType.OUTBOUND_INTEGRATION, false, List.of(), Map.of(), null));
    // queryrecordtype_v2 is blocked in a plain sync, but allowed with the toggle or in a
    // transformation. query stays blocked with the toggle and in a transformation, each case with
    // its own code.
    assertEquals("SXBR_BLOCKED_FUNCTIONS", blocked(HOST, NONE, recordQuery));
    assertEquals("ok", blocked(relaxed, NONE, recordQuery));
    assertEquals("SXBR_BLOCKED_FUNCTIONS_RELAXED", blocked(relaxed, NONE, query));
    assertEquals("ok", blocked(HOST, TRANSFORMATION, recordQuery));
    assertEquals("SXBR_TRANSFORMATION_BLOCKED_FUNCTIONS", blocked(HOST, TRANSFORMATION, query));
    // Custom plug-in functions and plug-in component rules are blocked as well.
    assertEquals("SXBR_BLOCKED_FUNCTIONS", blocked(HOST, NONE, Map.of(new Id(Domain.SYS, "pluginFunction"), FUNCTION)));
    assertEquals("SXBR_BLOCKED_FUNCTIONS", blocked(HOST, NONE, Map.of(new Id(Domain.RULE, "p"), new PluginComponentRule())));
    // A query rule is blocked through the rule that references it.
    String queryRule = rule(RuleType.QUERY_RULE, false, Map.of(), List.of(), (inputs, context) -> rows());
    // The chain runs from the tested rule to middle to the query rule; middle itself is a plain
    // expression rule.
    assertEquals("SXBR_BLOCKED_FUNCTIONS", blocked(HOST, NONE, Map.of(new Id(Domain.RULE, "middle"),
        new Rule("middle", RuleType.EXPRESSION_RULE, false, List.of(),
            Map.of(new Id(Domain.RULE, queryRule), RuleRegistry.find(queryRule)), null))));
    // An integration call is allowed in a sync but blocked in a transformation.
    assertEquals("ok", blocked(HOST, NONE, integration));
    assertEquals("SXBR_TRANSFORMATION_BLOCKED_FUNCTIONS", blocked(HOST, TRANSFORMATION, integration));
    // The partial-sync rule references query, so readInnerAllColumns fails with the partial-sync
    // code.
    String partial = rule(RuleType.EXPRESSION_RULE, false, query, List.of(input("identifiers", Type.INTEGER)),
        (inputs, context) -> people(1, 1));
    assertEquals("SXBR_BLOCKED_FUNCTIONS_PARTIAL_SYNC", assertThrows(UnretriablePartialSyncExpressionErrorException.class,
        () -> HOST.reader(null, partial, NONE, null).readInnerAllColumns(Set.of(1))).getMessage());
  }

  @Test
  void theSourceContextIsBoundOnlyForSystemRules() {
    // One rule for each system flag, each putting the bound source context into the name field.
    Map<Boolean, String> rules = new HashMap<>();
    for (boolean system : List.of(true, false)) {
      rules.put(system, rule(RuleType.EXPRESSION_RULE, system, Map.of(), List.of(), (inputs, context) ->
          rows(row("id", Type.INTEGER.valueOf(1), "name", context.getAttributeOrNull(ExpressionEvaluator.SOURCE_CONTEXT_BINDING)))));
    }
    String contextRule = returning(Type.STRING.valueOf("Research"));
    // The source context expression calls the context rule by UUID, so the system rule reads
    // Research as the name.
    ExpressionDataReader reader = HOST.reader(rules.get(true), null, NONE, "#\"" + contextRule + "\"()");
    assertEquals(List.of(Map.of("id", 1, "name", "Research")), reader.readNext(reader.getInitialCursor(), 10).getRows());
    // A non-system rule given a source context fails, even when reading from a new
    // ExpressionCursor.
    assertEquals("Source page 1: SXBR_NON_SYSTEM_RULE_SOURCE_CONTEXT_BINDING", assertThrows(RecordDataSyncException.class,
        () -> HOST.reader(rules.get(false), null, NONE, "\"Research\"").readNext(new ExpressionCursor(), 10)).getMessage());
  }

  private static Object paging(RecordSourceSubType subType, ExpressionCursor cursor, ExpressionSourceRuleInput... inputs) {
    String rule = rule(List.of(inputs), (args, context) -> rows());
    try {
      // The cursor-less overload is used when cursor is null.
      return cursor == null ? HOST.evaluator.isSourcePagingEnabled(rule, subType)
          : HOST.evaluator.isSourcePagingEnabled(rule, subType, cursor);
    } catch (SourceExpressionErrorException e) {
      return e.getMessage();
    }
  }

  private static String blocked(TestHost host, RecordSourceSubType subType, Map<Id, Evaluable> references) {
    // Transformation rules get batchNumber so that the input check passes and only the references
    // decide the outcome.
    String rule = rule(RuleType.EXPRESSION_RULE, false, references,
        subType == TRANSFORMATION ? List.of(BATCH_NUMBER) : List.of(), (inputs, context) -> people(1, 1));
    try {
      // Any SourceExpressionErrorException becomes its message; any other exception fails the
      // test.
      host.evaluator.execute(rule, host.context(subType), "");
      return "ok";
    } catch (SourceExpressionErrorException e) {
      return e.getMessage();
    }
  }

  private static List<Map<String, Object>> read(String rule) {
    ExpressionDataReader reader = HOST.reader(rule, null, NONE, null);
    return reader.readNext(reader.getInitialCursor(), 10).getRows();
  }

  private static void partialSync(Value<?> result) {
    // Reads id 1 through readInnerAllColumns with no full-sync rule, using a rule with an
    // identifiers input that returns the value.
    HOST.reader(null, rule(List.of(input("identifiers", Type.INTEGER)), (inputs, context) -> result), NONE, null)
        .readInnerAllColumns(Set.of(1));
  }
}
