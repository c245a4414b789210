/*
 * Builds the bindings and invocation text for bulk and partial sync of an expression-backed
 * source. Callers first apply values from the cursor and rule inputs into an AppianBindings:
 * pagination, last sync time or identifiers. They then generate the invocation string.
 * generateBulkSyncExpression reads those same bindings back to choose its arguments, so the apply
 * methods must run on the script context's bindings before it is called. Both generators wrap the
 * expression UUID and argument list in EXPR_INVOCATION_FORMAT, giving text of the form
 * #"uuid"(args).
 */
package com.torneno.xbr.evaluator;

import com.appian.xbr.ExpressionSourceRuleInput;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.xbr.query.ExpressionCursor;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Helper class for generating expressions used for BULK/PARTIAL sync expression
 * invocation in XBR's standard expression evaluation use case.
 */
final class ExpressionGenerationHelper {
  private static final String EXPR_INVOCATION_FORMAT = "#\"%s\"(%s)";

  /**
   * All four ids share the record source parameter domain and use the reserved rule input names as
   * keys. The generators test for these exact ids to decide which arguments to emit.
   */
  static final Id PAGE_NUMBER_BINDING =
      new Id(Domain.RECORD_SOURCE_PARAMETER, RuleInputNames.PAGE_NUMBER_RULE_INPUT_NAME);
  static final Id PAGE_URI_BINDING =
      new Id(Domain.RECORD_SOURCE_PARAMETER, RuleInputNames.PAGE_URI_RULE_INPUT_NAME);
  static final Id IDENTIFIERS_BINDING =
      new Id(Domain.RECORD_SOURCE_PARAMETER, RuleInputNames.IDENTIFIERS_RULE_INPUT_NAME);
  static final Id LAST_SYNC_TIME_BINDING =
      new Id(Domain.RECORD_SOURCE_PARAMETER, RuleInputNames.LAST_SYNC_TIME_RULE_INPUT_NAME);

  private ExpressionGenerationHelper() {}

  static void applyPaginationBinding(
      ExpressionCursor cursor,
      List<ExpressionSourceRuleInput> ruleInputs,
      AppianBindings bindings) {
    // findPagingInput returns the sole input when there is only one, whatever its name, so the
    // type id alone decides what is bound here. An input with any other type id, such as a lone
    // last-sync-time input, binds nothing.
    RuleInputHelper.findPagingInput(ruleInputs)
        .ifPresent(
            pageRuleInput -> {
              long pageTypeId = pageRuleInput.getTypeId();
              // type id 1: integer page number, type id 3: text page URI
              if (pageTypeId == 1L) {
                bindings.set(
                    PAGE_NUMBER_BINDING, Type.INTEGER.valueOf(cursor.getSourcePageNumber()));
              } else if (pageTypeId == 3L) {
                Optional<String> nextPage = cursor.getNextPage();
                // With no next page the URI binding is still set, to a typed null text value,
                // rather than left unset.
                if (nextPage.isEmpty()) {
                  bindings.set(PAGE_URI_BINDING, Type.STRING.nullValue());
                } else {
                  bindings.set(PAGE_URI_BINDING, Type.STRING.valueOf(nextPage.get()));
                }
              }
            });
  }

  static void applyLastSyncTimeBinding(
      ExpressionCursor cursor,
      List<ExpressionSourceRuleInput> ruleInputs,
      AppianBindings bindings) {
    // Binds only when the cursor carries a non-null last sync time and the rule inputs include one
    // named lastSuccessfulSync. If either is missing nothing is bound, and the bulk expression
    // then uses positional arguments.
    Optional.ofNullable(cursor.getLastSyncTimeMillis())
        .ifPresent(
            lastSyncTimeMillis ->
                RuleInputHelper.findLastSyncTimeInput(ruleInputs)
                    .ifPresent(lastSyncTimeRuleInput ->
                        bindings.set(
                            LAST_SYNC_TIME_BINDING, timestampValue(lastSyncTimeMillis))));
  }

  /**
   * Identifiers must be Integer or String: an Integer becomes an integer value, and anything else
   * goes through the String cast, which throws ClassCastException for other types. Each value is
   * wrapped in a Variant so mixed types fit one list. An empty set binds an empty list, and list
   * order follows the set's iteration order.
   */
  static void applyIdentifiersBinding(Set<Object> identifiers, AppianBindings bindings) {
    Variant[] identifiersArr =
        identifiers.stream()
            .map(
                identifier -> {
                  Value<?> value;
                  if (identifier instanceof Integer) {
                    value = Type.INTEGER.valueOf((Integer) identifier);
                  } else {
                    value = Type.STRING.valueOf((String) identifier);
                  }
                  return Variant.toVariant(value);
                })
            .toArray(Variant[]::new);
    bindings.set(IDENTIFIERS_BINDING, Type.LIST_OF_VARIANT.valueOf(identifiersArr));
  }

  static String generateBulkSyncExpression(String expressionUuid, AppianScriptContext scriptContext) {
    StringBuilder expressionInputs = new StringBuilder();
    AppianBindings bindings = scriptContext.getBindings();
    // Named arguments are switched on only by a bound last sync time; a lone page binding is
    // passed positionally.
    boolean useRuleInputNames = shouldExpressionUseNamedInputs(bindings);
    // Page number takes precedence over page URI, so at most one paging argument is emitted.
    if (bindings.get(PAGE_NUMBER_BINDING) != null) {
      expressionInputs.append(ruleInputBinding(PAGE_NUMBER_BINDING, useRuleInputNames));
    } else if (bindings.get(PAGE_URI_BINDING) != null) {
      expressionInputs.append(ruleInputBinding(PAGE_URI_BINDING, useRuleInputNames));
    }

    // Computed after the paging argument so the comma appears only between two arguments. With
    // both bindings the result has two named arguments joined by ", ". With only a last sync time
    // it has one named argument and no leading comma. With only a page binding it has one
    // positional argument, and with neither it has empty parentheses.
    String commaOrEmpty = expressionInputs.isEmpty() ? "" : ", ";
    if (bindings.get(LAST_SYNC_TIME_BINDING) != null) {
      expressionInputs.append(commaOrEmpty)
          .append(ruleInputBinding(LAST_SYNC_TIME_BINDING, useRuleInputNames));
    }
    return EXPR_INVOCATION_FORMAT.formatted(expressionUuid, expressionInputs);
  }

  /**
   * The identifiers binding is always passed as the single positional argument, whether or not
   * applyIdentifiersBinding has run.
   */
  static String generatePartialSyncExpression(String expressionUuid) {
    return EXPR_INVOCATION_FORMAT.formatted(
        expressionUuid, IDENTIFIERS_BINDING.toStringWithOriginalDomain());
  }

  @VisibleForTesting
  static Value<Double> timestampValue(long timestampMillis) {
    // Converts the millisecond value through Cast.toKTimestamp into the timestamp type bound for
    // the last sync time input.
    return Type.TIMESTAMP.valueOf(Cast.toKTimestamp(timestampMillis));
  }

  private static String ruleInputBinding(Id binding, boolean useRuleInputName) {
    String bindingValue = binding.toStringWithOriginalDomain();
    // Returns the domain-qualified binding text, prefixed by the Id's key and a colon when named
    // inputs are requested.
    return useRuleInputName ? "%s: %s".formatted(binding.getKey(), bindingValue) : bindingValue;
  }

  private static boolean shouldExpressionUseNamedInputs(AppianBindings bindings) {
    // Named inputs are used whenever a lastSuccessfulSync value is bound.
    return bindings.get(LAST_SYNC_TIME_BINDING) != null;
  }
}
