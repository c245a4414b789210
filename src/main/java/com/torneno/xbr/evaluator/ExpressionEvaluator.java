package com.torneno.xbr.evaluator;

import com.appian.xbr.ExpressionSourceRuleInput;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.datasync.error.SourceExpressionErrorException;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.xbr.query.ExpressionCursor;

import java.util.List;
import java.util.Set;

/**
 * This interface defines the API for the logic that evaluates rule
 * expressions and outputs tabular result sets.
 */
public interface ExpressionEvaluator {

  public static final String TRANSFORMATION_BINDING_NAME = "isInTransformationRecordType";
  public static final String SOURCE_CONTEXT_BINDING_NAME = "sourceContext";

  /**
   * Both bindings live in the record source parameter domain under the names declared above.
   */
  static final Id IS_IN_TRANSFORMATION_BINDING = new Id(Domain.RECORD_SOURCE_PARAMETER, TRANSFORMATION_BINDING_NAME);
  static final Id SOURCE_CONTEXT_BINDING = new Id(Domain.RECORD_SOURCE_PARAMETER, SOURCE_CONTEXT_BINDING_NAME);
  static final String RECORD_SYNC_EXPRESSION_FAILED_OTHER_ERROR = "record.sync.expression.failed.otherError";

  /**
   * True only when the binding is present and equals Value.TRUE; a missing binding or any other
   * value counts as not a transformation.
   */
  static boolean isTransformationExpression(AppianScriptContext context) {
    Value<?> isTransformationBinding = context.getAttributeOrNull(IS_IN_TRANSFORMATION_BINDING);
    return Value.TRUE.equals(isTransformationBinding);
  }

  /**
   * nextPage is the token for the following page; null marks a result that is not paged.
   */
  public record EvaluationResult(Value<ImmutableDictionary[]> rows, String nextPage) {

    /**
     * Builds an unpaged result, so isPageResponse() is false.
     */
    public EvaluationResult(Value<ImmutableDictionary[]> rows) {
      this(rows, null);
    }

    /**
     * Only null counts as no page; an empty token still makes this a page response.
     */
    public boolean isPageResponse() {
      return this.nextPage != null;
    }
  }

  /**
   * Result of a validation operation used to determine if this evaluator is compatible with the given rules and verify the number of rules
   */
  public record ValidationResult(boolean isValid, int ruleInputCount) {}

  /**
   * Executes an expression and returns the rows it outputs.  Optionally it
   * also takes in an expression cursor corresponding to a range of records
   * for the query, and a source context expression whose value is bound for a system rule.
   */
  EvaluationResult execute(String expressionUuid, AppianScriptContext context, String sourceContextExpr);

  EvaluationResult execute(String expressionUuid, AppianScriptContext context, String sourceContextExpr, ExpressionCursor cursor);

  EvaluationResult execute(String expressionUuid, AppianScriptContext context, Set<Object> identifiers);

  Value<ImmutableDictionary[]> selectRows(Value<ImmutableDictionary[]> rows, int startIndex, int limit, AppianScriptContext context);

  /**
   * @param isPartialSync indicates whether a missing row is raised as a partial sync error
   * @return a single row from the rows value
   */
  ImmutableDictionary selectSingleRow(Value<ImmutableDictionary[]> rows, int index, boolean isPartialSync, AppianScriptContext context);

  /**
   * @return the list of rule inputs for the given expression
   */
  List<ExpressionSourceRuleInput> getRuleInputs(String expressionUuid);

  /**
   * Performs a custom validation to determine if the given rules are supported for this evaluator
   */
  ValidationResult validateRuleInputs(String expressionUuid, boolean requiresLastSuccessfulSyncTime);

  /**
   * Both overloads may signal a source expression failure instead of returning false.
   */
  boolean isSourcePagingEnabled(String expressionUuid, RecordSourceSubType subType) throws SourceExpressionErrorException;

  boolean isSourcePagingEnabled(String expressionUuid, RecordSourceSubType subType, ExpressionCursor cursor) throws SourceExpressionErrorException;
}
