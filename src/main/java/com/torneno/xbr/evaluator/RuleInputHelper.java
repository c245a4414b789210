/*
 * Validates and searches the rule inputs of an expression used for bulk and partial sync.
 * areInputsValidForBulkSync accepts a list only if it matches one of four fixed shapes, built from
 * private predicates over a small args record. The find methods then locate the inputs that
 * ExpressionGenerationHelper binds values to. Inputs are identified by the reserved names in
 * RuleInputNames together with numeric type ids.
 */
package com.torneno.xbr.evaluator;

import com.appian.xbr.ExpressionSourceRuleInput;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Helper class which contains validation logic and searching
 * capability for rule inputs. Specifically, used for use cases
 * like BULK/PARTIAL sync expressions.
 */
final class RuleInputHelper {
  // Rule inputs with these names are treated as "paging" inputs
  private static final List<String> PAGE_RULE_INPUT_NAMES =
      List.of(RuleInputNames.PAGE_NUMBER_RULE_INPUT_NAME, RuleInputNames.PAGE_URI_RULE_INPUT_NAME);

  private RuleInputHelper() {}

  /**
   * Arguments for the bulk sync input validation predicates: the rule inputs of the source
   * and whether a last successful sync time input is required.
   */
  private record ValidationPredicateArgs(List<ExpressionSourceRuleInput> inputs, boolean requiresLastSuccessfulSyncTime) {}

  /**
   * An empty input list is valid only when no last sync time input is required.
   */
  private static final Predicate<ValidationPredicateArgs> NO_INPUTS_PREDICATE =
      (args) -> !args.requiresLastSuccessfulSyncTime && args.inputs.isEmpty();

  /**
   * A single non-multiple input of type id 1 or 3 is accepted under any name. This matches
   * findPagingInput, which returns a lone input without checking its name.
   */
  private static final Predicate<ValidationPredicateArgs> ONE_INPUT_PAGE_PREDICATE =
      (args) ->
          !args.requiresLastSuccessfulSyncTime && allInputsAreSingular(1, args.inputs) &&
              inputIsSupportedForPaging(args.inputs.get(0));

  /**
   * When the last sync time is required and there is only one input, it must be named
   * lastSuccessfulSync with type id 9.
   */
  private static final Predicate<ValidationPredicateArgs> ONE_INPUT_LAST_SYNC_TIME_PREDICATE =
      (args) ->
          args.requiresLastSuccessfulSyncTime && allInputsAreSingular(1, args.inputs) &&
              anySingleInputMatches(args.inputs, 9, RuleInputNames.LAST_SYNC_TIME_RULE_INPUT_NAME);

  /**
   * Needs exactly two non-multiple inputs: one paging input with its matching type (batchNumber
   * with 1 or nextPageUri with 3), and one lastSuccessfulSync with type id 9. Example:
   * [batchNumber:1, lastSuccessfulSync:9] passes with the requirement, while the same list without
   * the requirement fails every predicate.
   */
  private static final Predicate<ValidationPredicateArgs> TWO_INPUTS_PREDICATE =
      (args) ->
          args.requiresLastSuccessfulSyncTime && allInputsAreSingular(2, args.inputs) &&
              (anySingleInputMatches(args.inputs, 1, RuleInputNames.PAGE_NUMBER_RULE_INPUT_NAME) ||
                  anySingleInputMatches(args.inputs, 3, RuleInputNames.PAGE_URI_RULE_INPUT_NAME)) &&
              anySingleInputMatches(args.inputs, 9, RuleInputNames.LAST_SYNC_TIME_RULE_INPUT_NAME);

  /**
   * The four predicates are exclusive by input count and requirement flag, so at most one can
   * pass. A required last sync time with no inputs, or any list of three or more inputs, fails
   * them all.
   */
  private static final Predicate<ValidationPredicateArgs> ANY_TRUE_PREDICATE = (args) ->
      NO_INPUTS_PREDICATE.or(ONE_INPUT_PAGE_PREDICATE).or(ONE_INPUT_LAST_SYNC_TIME_PREDICATE)
          .or(TWO_INPUTS_PREDICATE).test(args);

  static boolean areInputsValidForBulkSync(List<ExpressionSourceRuleInput> inputs,
      boolean requiresLastSuccessfulSyncTime) {
    return ANY_TRUE_PREDICATE.test(new ValidationPredicateArgs(inputs, requiresLastSuccessfulSyncTime));
  }

  static boolean inputsSupportBulkSyncPaging(List<ExpressionSourceRuleInput> inputs) {
    // Unlike the validation predicates this ignores multiplicity and the last sync time. A single
    // input qualifies by type alone, while a longer list needs exactly one correctly typed
    // batchNumber or nextPageUri input. An empty list never supports paging.
    if (inputs.size() == 1) {
      return inputIsSupportedForPaging(inputs.get(0));
    } else if (inputs.size() > 1) {
      return anySingleInputMatches(inputs, 1, RuleInputNames.PAGE_NUMBER_RULE_INPUT_NAME) ||
          anySingleInputMatches(inputs, 3, RuleInputNames.PAGE_URI_RULE_INPUT_NAME);
    } else {
      return false;
    }
  }

  static Optional<ExpressionSourceRuleInput> findPagingInput(List<ExpressionSourceRuleInput> inputs) {
    if (inputs.size() == 1) {
      return Optional.of(inputs.get(0));
    } else {
      // With several inputs, returns the first whose name is a reserved paging name, without a
      // type check. applyPaginationBinding then binds nothing unless its type id is 1 or 3.
      return inputs.stream().filter(input -> PAGE_RULE_INPUT_NAMES.contains(input.getName())).findFirst();
    }
  }

  static Optional<ExpressionSourceRuleInput> findLastSyncTimeInput(List<ExpressionSourceRuleInput> inputs) {
    // Matches by name only; the type id is checked by the validation predicates, not here.
    return inputs.stream().filter(input -> RuleInputNames.LAST_SYNC_TIME_RULE_INPUT_NAME.equals(input.getName()))
        .findFirst();
  }

  // type id 1: integer, type id 3: text
  private static boolean inputIsSupportedForPaging(ExpressionSourceRuleInput input) {
    return input.getTypeId() == 1L || input.getTypeId() == 3L;
  }

  private static boolean allInputsAreSingular(int expectedSize, List<ExpressionSourceRuleInput> inputs) {
    // Requires an exact size, not a minimum, and rejects the list if any input is flagged as
    // multiple.
    return inputs.size() == expectedSize &&
        inputs.stream().noneMatch(ExpressionSourceRuleInput::isMultiple);
  }

  private static boolean anySingleInputMatches(List<ExpressionSourceRuleInput> inputs,
      int appianTypeId,
      String name) {
    // True only when exactly one input has both the type id and the name; zero or duplicate
    // matches give false.
    return inputs.stream().filter(
            input -> input.getTypeId() == appianTypeId && input.getName().equals(name))
        .count() == 1L;
  }

}
