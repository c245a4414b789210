/*
 * Runs synced record source expressions and turns their results into lists of dictionaries for
 * bulk sync and partial sync. The bulk path reads the rule's inputs to decide whether paging
 * applies. It puts cursor, last-sync-time or identifier bindings on a fresh context, generates the
 * wrapper expression, and checks it against content policies before evaluating it as the service
 * context's user. The raw result is unwrapped from a page response if needed, checked against a
 * batch limit and cast to a list of maps. Integration errors, oversized batches and wrong result
 * types become sync exceptions, chosen by whether the sync is partial or bulk and by the
 * transformation flag.
 */
package com.torneno.xbr.evaluator;

import com.appian.xbr.ExpressionSourceRuleInput;
import com.appian.xbr.ExpressionSourceRuleService;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.evaluationstatus.EvaluationStatusService;
import com.torneno.core.evaluationstatus.SailEndpointData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvalState;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.TransformationState;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.IntegrationErrorConstants;
import com.torneno.core.expr.portable.cdt.PageResponseConstants;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.RetriablePartialSyncExpressionErrorException;
import com.torneno.record.datasync.error.SourceExpressionErrorException;
import com.torneno.record.datasync.error.UnretriablePartialSyncExpressionErrorException;
import com.torneno.record.service.expression.contentvalidation.ExpressionContentPolicy;
import com.torneno.record.service.expression.contentvalidation.ExpressionContentPolicyValidator;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.util.SystemUuidPredicateResolver;
import com.torneno.xbr.query.ExpressionCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ExpressionEvaluatorImpl implements ExpressionEvaluator {
  // Maximum rows one evaluation may return outside a transformation context; a result longer than
  // this is rejected before casting.
  private static final int BATCH_SIZE_LIMIT = 1000;
  // Larger row cap used when the script context is a transformation expression context.
  private static final int TRANSFORMATION_RECORD_BATCH_SIZE_LIMIT = 2000;
  // Metric key recorded once for each bulk-sync evaluation that returns an integration error CDT.
  private static final String RECORD_SYNC_EXPRESSION_FAILED_INTEGRATION_ERROR = "record.sync.expression.failed.integrationError";
  // Eval state key set to TRUE on every eval path built here, so the evaluation is marked as
  // running inside this evaluator.
  private static final EvalState.Key<Value<Integer>> XBR_EVAL_STATE_KEY = EvalState.generateNameKey("XBR_EVAL");
  private final ExpressionContentPolicyValidator expressionContentPolicyValidator;
  private final SpringSecurityContext springSecurityContext;
  private final ExpressionSourceRuleService expressionSourceRuleService;
  private final FeatureToggleClient featureToggleClient;
  private final ExtendedDataTypeProvider extendedDataTypeProvider;

  public ExpressionEvaluatorImpl(
      ExpressionContentPolicyValidator expressionContentPolicyValidator,
      SpringSecurityContext springSecurityContext,
      ExpressionSourceRuleService expressionSourceRuleService,
      FeatureToggleClient featureToggleClient,
      ExtendedDataTypeProvider extendedDataTypeProvider) {
    this.expressionContentPolicyValidator = expressionContentPolicyValidator;
    this.springSecurityContext = springSecurityContext;
    this.expressionSourceRuleService = expressionSourceRuleService;
    this.featureToggleClient = featureToggleClient;
    this.extendedDataTypeProvider = extendedDataTypeProvider;
  }

  @Override
  public EvaluationResult execute(
      String expressionUuid, AppianScriptContext scriptContext, String sourceContextExpr) {
    // The subtype only matters for paging checks: TRANSFORMATION requires exactly one rule input
    // and selects transformation-specific error codes.
    RecordSourceSubType recordSourceSubType =
        ExpressionEvaluator.isTransformationExpression(scriptContext)
            ? RecordSourceSubType.TRANSFORMATION
            : RecordSourceSubType.NONE;
    // The paging check can throw SourceExpressionErrorException for invalid rule inputs before
    // anything is evaluated. When paging is on, a new empty cursor starts the first page.
    if (isSourcePagingEnabled(expressionUuid, recordSourceSubType)) {
      return execute(expressionUuid, scriptContext, sourceContextExpr, new ExpressionCursor());
    }
    // Without paging, the source context is bound directly into the caller's context, which is
    // then evaluated as is.
    setSourceContextBindingsOnSystemRule(scriptContext, expressionUuid, sourceContextExpr);
    return executeInner(expressionUuid, scriptContext);
  }

  @Override
  public EvaluationResult execute(
      String expressionUuid,
      AppianScriptContext context,
      String sourceContextExpr,
      ExpressionCursor cursor) {
    // A new bindings object is used, and the new context copies only the service context. The
    // caller's own bindings are therefore not visible to the generated expression.
    AppianBindings bindings = new AppianBindings();

    // Rule inputs are read once and shared by both binding helpers, which decide from them which
    // inputs receive the page and last sync time values.
    List<ExpressionSourceRuleInput> ruleInputs = getRuleInputs(expressionUuid);
    ExpressionGenerationHelper.applyPaginationBinding(cursor, ruleInputs, bindings);
    ExpressionGenerationHelper.applyLastSyncTimeBinding(cursor, ruleInputs, bindings);
    // The transformation flag must be copied explicitly, since the rebuilt context would otherwise
    // lose the marker that later policy and limit checks read.
    if (ExpressionEvaluator.isTransformationExpression(context)) {
      bindings.set(IS_IN_TRANSFORMATION_BINDING, Value.TRUE);
    }

    AppianScriptContext newContext =
        AppianScriptContextBuilder.init()
            .serviceContext(context.getServiceContext())
            .bindings(bindings)
            .build();
    // The source context binding is applied to the rebuilt context, after the cursor bindings, so
    // both end up on the same bindings.
    setSourceContextBindingsOnSystemRule(newContext, expressionUuid, sourceContextExpr);
    return executeInner(expressionUuid, newContext);
  }

  @Override
  public EvaluationResult execute(
      String expressionUuid, AppianScriptContext context, Set<Object> identifiers) {
    // Partial sync by identifiers: only the identifier binding and the transformation flag are
    // set, and no source context is bound.
    AppianBindings bindings = new AppianBindings();

    ExpressionGenerationHelper.applyIdentifiersBinding(identifiers, bindings);
    if (ExpressionEvaluator.isTransformationExpression(context)) {
      bindings.set(IS_IN_TRANSFORMATION_BINDING, Value.TRUE);
    }
    AppianScriptContext newContext =
        AppianScriptContextBuilder.init()
            .serviceContext(context.getServiceContext())
            .bindings(bindings)
            .build();
    // The partial sync path uses its own expression, policy and exception classes, which separate
    // retriable from unretriable failures.
    return executePartialSyncInner(expressionUuid, newContext);
  }

  /**
   * Select row slices of rows for a given Value<Map[]> starting at startIndex(0-based) and limit N
   */
  @Override
  public Value<ImmutableDictionary[]> selectRows(
      Value<ImmutableDictionary[]> listOfMaps,
      int startIndexZeroBased,
      int limit,
      AppianScriptContext scriptContext) {
    // The type is compared by identity, so only a value already typed as a list of maps is
    // accepted, and no cast is attempted.
    if (listOfMaps.getType() != Type.LIST_OF_MAP) {
      throw new IllegalArgumentException(
          String.format("Only type list of maps is supported, but received: %s", listOfMaps.getType()));
    }

    if (startIndexZeroBased < 0 || limit < 0) {
      throw new IllegalArgumentException(
          String.format("Invalid argument: startIndex: %s, limit: %s.", startIndexZeroBased, limit));
    }

    // A start index past the end yields an empty list instead of an error; for example, a length
    // of 3 with a start of 3 returns no rows.
    if (startIndexZeroBased > listOfMaps.getLength() - 1) {
      return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0]);
    }

    // The slice is clipped to the rows that remain. For example, length 5, start 3 and limit 10
    // give actualSize 2, which selects one-based indexes 4 and 5. A limit of 0 gives an empty
    // list.
    int actualSize = Math.min(limit, listOfMaps.getLength() - startIndexZeroBased);
    ImmutableDictionary[] selectedRows = new ImmutableDictionary[actualSize];
    for (int i = 0; i < actualSize; i++) {
      // select takes a one-based index, so 1 is added to the zero-based position.
      Value<?> select =
          listOfMaps.select(new Value[] {Type.INTEGER.valueOf(startIndexZeroBased + i + 1)}, scriptContext);
      selectedRows[i] = (ImmutableDictionary) select.getValue();
    }
    return Type.LIST_OF_MAP.valueOf(selectedRows);
  }

  @Override
  public ImmutableDictionary selectSingleRow(
      Value<ImmutableDictionary[]> listOfMaps,
      int indexZeroBased,
      boolean isPartialSync,
      AppianScriptContext appianScriptContext) {
    // Only the lower bound is checked here; an index past the end is left to select and the
    // empty-row check below.
    if (listOfMaps == null || indexZeroBased < 0) {
      throw new IllegalArgumentException(
          String.format("listOfMaps is null or invalid indexZeroBased: %d", indexZeroBased));
    }

    // The index is shifted to one-based for select, then the row is cast to a map so that non-map
    // rows can be detected.
    Value<?> rowValue =
        listOfMaps.select(new Value[] {Type.INTEGER.valueOf(indexZeroBased + 1)}, appianScriptContext);
    ImmutableDictionary rowAsMap =
        Type.MAP.cast(rowValue, appianScriptContext).getValue();
    // A null or empty dictionary counts as an invalid return type. No cause is attached, because
    // nothing threw.
    if (null == rowAsMap || ImmutableDictionary.empty().equals(rowAsMap)) {
      throw invalidReturnTypeExpressionException(isPartialSync, appianScriptContext, null);
    }
    return rowAsMap;
  }

  @Override
  public List<ExpressionSourceRuleInput> getRuleInputs(String expressionRuleUuid) {
    return expressionSourceRuleService.getRuleInputs(expressionRuleUuid);
  }

  @Override
  public ValidationResult validateRuleInputs(
      String expressionUuid, boolean requiresLastSuccessfulSyncTime) {
    // Returns validity together with the input count, so callers can tell how many inputs the rule
    // declares.
    List<ExpressionSourceRuleInput> ruleInputs = getRuleInputs(expressionUuid);
    boolean isValid = RuleInputHelper.areInputsValidForBulkSync(ruleInputs, requiresLastSuccessfulSyncTime);
    return new ValidationResult(isValid, ruleInputs.size());
  }

  @Override
  public boolean isSourcePagingEnabled(String expressionUuid, RecordSourceSubType sourceSubType)
      throws SourceExpressionErrorException {
    return isSourcePagingEnabled(expressionUuid, false, sourceSubType);
  }

  @Override
  public boolean isSourcePagingEnabled(
      String expressionUuid, RecordSourceSubType sourceSubType, ExpressionCursor cursor)
      throws SourceExpressionErrorException {
    // A cursor that carries a last sync time requires the rule to accept a last successful sync
    // time input.
    return isSourcePagingEnabled(
        expressionUuid, cursor.getLastSyncTimeMillis() != null, sourceSubType);
  }

  /*
   1. Retrieves rule inputs for the given expressionUuid.
   2. checks transformation source validity.
   3. Validates the rule inputs against the bulk sync requirements.
   4.  determines if paging is enabled.
   5. throws a detailed exception if validation fails.
   6. @return true if paging is enabled.
   */
  private boolean isSourcePagingEnabled(
      String expressionUuid, boolean requiresLastSuccessfulSyncTime, RecordSourceSubType sourceSubType)
      throws SourceExpressionErrorException {
    // The rule input lookup runs through runAsAdmin instead of under the current user.
    List<ExpressionSourceRuleInput> expressionRuleInputs =
        springSecurityContext.runAsAdmin(() -> getRuleInputs(expressionUuid));

    // A transformation source must declare exactly one rule input; zero or two inputs fail here,
    // before the general bulk sync validation.
    if (sourceSubType == RecordSourceSubType.TRANSFORMATION && expressionRuleInputs.size() != 1) {
      throw new SourceExpressionErrorException(
          new AppianRuntimeException(ErrorCode.SXBR_INVALID_TRANSFORMATION_RULE_INPUT));
    }

    // On failure, the error code tells the user which input shape was expected.
    if (!RuleInputHelper.areInputsValidForBulkSync(expressionRuleInputs, requiresLastSuccessfulSyncTime)) {
      ErrorCode errorCode =
          determineErrorCode(requiresLastSuccessfulSyncTime, sourceSubType, expressionRuleInputs);
      throw new SourceExpressionErrorException(new AppianRuntimeException(errorCode));
    }
    // Valid inputs may still not support paging; in that case false sends callers down the unpaged
    // path.
    return RuleInputHelper.inputsSupportBulkSyncPaging(expressionRuleInputs);
  }

  private static ErrorCode determineErrorCode(
      boolean requiresLastSuccessfulSyncTime,
      RecordSourceSubType sourceSubType,
      List<ExpressionSourceRuleInput> expressionRuleInputs) {
    ErrorCode errorCode;
    // Transformation wins over the last-sync-time case. Otherwise, with a last sync time required,
    // more than one input gives the paging variant; for example, 2 inputs give
    // SXBR_INVALID_RULE_INPUT_PAGING_WITH_LAST_SYNC_TIME, and 1 input gives the no-paging variant.
    if (sourceSubType == RecordSourceSubType.TRANSFORMATION) {
      errorCode = ErrorCode.SXBR_INVALID_TRANSFORMATION_RULE_INPUT;
    } else if (requiresLastSuccessfulSyncTime) {
      errorCode =
          expressionRuleInputs.size() > 1
              ? ErrorCode.SXBR_INVALID_RULE_INPUT_PAGING_WITH_LAST_SYNC_TIME
              : ErrorCode.SXBR_INVALID_RULE_INPUT_NO_PAGING_WITH_LAST_SYNC_TIME;
    } else {
      errorCode = ErrorCode.SXBR_INVALID_RULE_INPUT;
    }
    return errorCode;
  }

  private EvaluationResult executeInner(String expressionUuid, AppianScriptContext scriptContext) {
    // Generated outside the try, so a failure in generation is not wrapped here.
    String expression = ExpressionGenerationHelper.generateBulkSyncExpression(expressionUuid, scriptContext);

    // Content validation runs before evaluation. Any ExpressionRuntimeException from either step
    // becomes a SourceExpressionErrorException, while sync exceptions thrown inside pass through
    // unchanged.
    try {
      validateExpressionContent(expression, scriptContext);
      return evaluateToListOfMap(scriptContext, expressionUuid, expression, false);
    } catch (ExpressionRuntimeException e) {
      throw new SourceExpressionErrorException(e);
    }
  }

  /*
   * Validates content policies before running partial sync
   */
  private EvaluationResult executePartialSyncInner(
      String expressionUuid, AppianScriptContext scriptContext) {
    String expression = ExpressionGenerationHelper.generatePartialSyncExpression(expressionUuid);
    try {
      // Partial sync always uses the non-relaxed policy alone. A blocked function is unretriable,
      // since re-running the same expression cannot succeed.
      if (!expressionContentPolicyValidator.conformsToAllPolicies(
          expression, Collections.singletonList(new SyncedXbrExpressionContentPolicy(false)), scriptContext)) {
        throw new UnretriablePartialSyncExpressionErrorException(
            new AppianRuntimeException(ErrorCode.SXBR_BLOCKED_FUNCTIONS_PARTIAL_SYNC));
      }
      return evaluateToListOfMap(scriptContext, expressionUuid, expression, true);
    } catch (ExpressionRuntimeException e) {
      // Runtime errors during partial sync evaluation are treated as retriable.
      throw new RetriablePartialSyncExpressionErrorException(e);
    }
  }

  // Identifies the evaluation to the status service by expression UUID, under the
  // synced-expression-backed-records endpoint type.
  private record SyncedExpressionSourceEndpointData(String expressionUuid) implements SailEndpointData {
    @Override
    public EndpointType getEndpointType() {
      return EndpointType.SYNCED_EXPRESSION_BACKED_RECORDS;
    }
  }

  private EvaluationResult evaluateToListOfMap(
      AppianScriptContext scriptContext,
      String expressionUuid,
      String expression,
      boolean isPartialSync) {
    AppianScriptEngine scriptEngine = AppianScriptEngine.get();
    // The expression runs as the user named by the service context, and the lambda's result
    // becomes the raw value.
    Value<?> result =
        springSecurityContext.runAs(
            scriptContext.getServiceContext().getName(),
            () -> {
              EvaluationStatusService evaluationStatusService =
                  scriptContext.getExpressionEnvironment().getEvaluationStatusService();
              // Evaluation status is started before eval and stopped in the finally block, so the
              // tracked evaluation is closed even when eval throws.
              String esId =
                  evaluationStatusService.startEvaluation(
                      scriptContext.getAppianTopParent(),
                      new SyncedExpressionSourceEndpointData(expressionUuid));
              boolean isTransformationExpression =
                  ExpressionEvaluator.isTransformationExpression(scriptContext);
              EvalPath evalPath = EvalPath.init();
              // Each evaluation builds a fresh path, so the transformation state object is never
              // shared between evaluations.
              evalPath = evalPath.putEvalState(XBR_EVAL_STATE_KEY, Value.TRUE);
              if (isTransformationExpression) {
                evalPath =
                    evalPath.putEvalState(TransformationState.TRANSFORMATION_STATE, new TransformationState());
              }
              Value<?> res;
              try {
                res = scriptEngine.eval(expression, evalPath, scriptContext, true, false);
              } finally {
                evaluationStatusService.stopEvaluation(esId);
              }
              // Unwraps a variant result so that the type checks below see the underlying type.
              return Devariant.devariant(res);
            });
    // A null from the lambda is normalised to the null Value, so the later getType and getLength
    // calls have a value to work on.
    result = result == null ? Value.getNull() : result;
    // The integration error check comes before page response unwrapping, so it applies only to a
    // top-level integration error CDT.
    if (!result.isNull() && isIntegrationErrorCdt(result)) {
      throw integrationErrorException((com.torneno.core.data.Record) result.getValue(), isPartialSync);
    }

    Session session = scriptContext.getSession();
    String nextPage = null;

    // For a page response, nextPage is kept as its string form and the data field replaces the
    // result, so the limit and the cast apply to the page's rows.
    if (isPageResponseCdt(result)) {
      ImmutableDictionary pageResponseCdt =
          Type.MAP.cast(result, session).getValue();
      nextPage = getFromPageResponse(pageResponseCdt, "nextPage").toString();
      result = getFromPageResponse(pageResponseCdt, "data");
    }
    // The length is taken before casting. For example, a bulk result of 1001 rows exceeds 1000 and
    // fails, while a transformation context allows up to 2000.
    int lengthBeforeCast = result.getLength();
    boolean isInTransformationContext =
        ExpressionEvaluator.isTransformationExpression(scriptContext);
    int batchLimit =
        isInTransformationContext ? TRANSFORMATION_RECORD_BATCH_SIZE_LIMIT : BATCH_SIZE_LIMIT;
    if (lengthBeforeCast > batchLimit) {
      AppianRuntimeException nestedException =
          new AppianRuntimeException(ErrorCode.SXBR_BATCH_LIMIT_EXCEEDED, batchLimit, lengthBeforeCast);
      // In partial sync an oversized batch is unretriable, because the same identifiers would
      // produce the same size again.
      throw isPartialSync
          ? new UnretriablePartialSyncExpressionErrorException(nestedException)
          : new SourceExpressionErrorException(nestedException);
    }
    try {
      Value<ImmutableDictionary[]> listOfMaps = castResultToListOfMaps(result, session);
      return new EvaluationResult(listOfMaps, nextPage);
    } catch (RuntimeException e) {
      throw invalidReturnTypeExpressionException(isPartialSync, scriptContext, e);
    }
  }

  /*
   * Casts the evaluation result to a list of maps. A non-null result whose length changes
   * during the cast (for example a scalar) is rejected.
   */
  private static Value<ImmutableDictionary[]> castResultToListOfMaps(
      Value<?> result, Session session) {
    // A value already typed as a list of maps is returned without a cast.
    if (result.getType() == Type.LIST_OF_MAP) {
      return (Value<ImmutableDictionary[]>) result;
    }
    int lengthBeforeCast = result.getLength();
    boolean isNullBeforeCast = result.isNull();
    ImmutableDictionary[] castResult =
        Type.LIST_OF_MAP.castStorage(result, session);
    // A null input skips the length comparison, so a null result casts to whatever castStorage
    // produces without being rejected.
    if (!isNullBeforeCast && castResult.length != lengthBeforeCast) {
      throw new RuntimeException(
          "The list length was not the same after casting to a List of Map, indicating that an"
              + " invalid type, such as a scalar, was found");
    }
    return Type.LIST_OF_MAP.valueOf(castResult);
  }

  private static Value<?> getFromPageResponse(ImmutableDictionary pageResponseCdt, String key) {
    // Devariant unwraps the field, so a nextPage or data value held in a variant is seen as its
    // inner value.
    return Devariant.devariant(pageResponseCdt.get(key));
  }

  private static RecordDataSyncException invalidReturnTypeExpressionException(
      boolean isPartialSync, AppianScriptContext scriptContext, RuntimeException cause) {
    // Partial sync skips the metric and always uses the partial sync code. The cause may be null,
    // as when selectSingleRow finds an empty row.
    if (isPartialSync) {
      return new UnretriablePartialSyncExpressionErrorException(
          new AppianRuntimeException(cause, ErrorCode.SXBR_RESULT_INVALID_TYPE_PARTIAL_SYNC));
    }
    // Bulk failures are counted, then get the transformation or the general invalid type code.
    ProductMetricsAggregatedDataCollector.recordData(RECORD_SYNC_EXPRESSION_FAILED_OTHER_ERROR);
    ErrorCode errorCode =
        ExpressionEvaluator.isTransformationExpression(scriptContext)
            ? ErrorCode.SXBR_INVALID_TRANSFORMATION_RETURN
            : ErrorCode.SXBR_RESULT_INVALID_TYPE;
    return new SourceExpressionErrorException(new AppianRuntimeException(cause, errorCode));
  }

  private static RecordDataSyncException integrationErrorException(
      com.torneno.core.data.Record integrationError, boolean isPartialSync) {
    if (isPartialSync) {
      // The title, detail and message fields of the integration error become the exception
      // arguments. Partial sync marks the error as retriable.
      return new RetriablePartialSyncExpressionErrorException(
          new AppianRuntimeException(
              ErrorCode.SXBR_INTEGRATION_ERROR_PARTIAL_SYNC,
              integrationError.get("title"),
              integrationError.get("detail"),
              integrationError.get("message")));
    } else {
      ProductMetricsAggregatedDataCollector.recordData(RECORD_SYNC_EXPRESSION_FAILED_INTEGRATION_ERROR);
      return new SourceExpressionErrorException(
          new AppianRuntimeException(
              ErrorCode.SXBR_INTEGRATION_ERROR,
              integrationError.get("title"),
              integrationError.get("detail"),
              integrationError.get("message")));
    }
  }

  private static boolean isIntegrationErrorCdt(Value<?> value) {
    // Integration errors are recognised by the qualified name of the value's type, not by its
    // content.
    return IntegrationErrorConstants.QNAME.equals(value.getType().getQName());
  }

  private static boolean isPageResponseCdt(Value<?> value) {
    return PageResponseConstants.QNAME.equals(value.getType().getQName());
  }

  private void setSourceContextBindingsOnSystemRule(
      AppianScriptContext scriptContext, String expressionUuid, String sourceContextExpr) {
    // A null or empty source context expression leaves the bindings unchanged.
    if (!Strings.isNullOrEmpty(sourceContextExpr)) {
      // Only UUIDs matched by the system content rule predicate may take a source context binding;
      // any other rule is rejected before parsing.
      if (!SystemUuidPredicateResolver.get(Type.CONTENT_RULE.getTypeId(), extendedDataTypeProvider)
          .test(expressionUuid)) {
        throw new SourceExpressionErrorException(
            new AppianRuntimeException(ErrorCode.SXBR_NON_SYSTEM_RULE_SOURCE_CONTEXT_BINDING));
      }
      AppianBindings bindings = scriptContext.getBindings();
      try {
        // The source context expression is parsed and evaluated in the same context it is then
        // bound into.
        bindings.set(SOURCE_CONTEXT_BINDING, ParseFactory.create(sourceContextExpr).eval(scriptContext));
      } catch (ScriptException e) {
        // This runs outside executeInner's try, so the wrapped ScriptException reaches the caller
        // as an ExpressionRuntimeException, not as a sync exception.
        throw new ExpressionRuntimeException(e);
      }
      // The modified bindings are set back on the context at its current scope.
      scriptContext.setBindings(bindings, scriptContext.getScope());
    }
  }

  private void validateExpressionContent(
      String expression, AppianScriptContext scriptContext) {
    boolean isQueryFunctionEnabled =
        featureToggleClient.isFeatureEnabled("ae.mining-data-prep.enable-query-function");
    boolean isInTransformationContext =
        ExpressionEvaluator.isTransformationExpression(scriptContext);
    // Policies are relaxed in a transformation context or when the query function toggle is on;
    // the transformation context also adds its own policy.
    boolean isRelaxed = isInTransformationContext || isQueryFunctionEnabled;
    List<ExpressionContentPolicy> policies = new ArrayList<>();
    policies.add(new SyncedXbrExpressionContentPolicy(isRelaxed));
    if (isInTransformationContext) {
      policies.add(new TransformationRecordExpressionContentPolicy());
    }
    if (!expressionContentPolicyValidator.conformsToAllPolicies(
        expression, policies, scriptContext)) {
      // The error code prefers the transformation code, then relaxed versus strict; for example, a
      // non-transformation context with the toggle on gives SXBR_BLOCKED_FUNCTIONS_RELAXED.
      throw new SourceExpressionErrorException(
          new AppianRuntimeException(
              isInTransformationContext
                  ? ErrorCode.SXBR_TRANSFORMATION_BLOCKED_FUNCTIONS
                  : isRelaxed ? ErrorCode.SXBR_BLOCKED_FUNCTIONS_RELAXED : ErrorCode.SXBR_BLOCKED_FUNCTIONS));
    }
  }
}
