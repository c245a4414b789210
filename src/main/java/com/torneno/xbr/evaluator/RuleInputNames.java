package com.torneno.xbr.evaluator;

/**
 * Reserved names for rule inputs in XBR BULK/PARTIAL sync expressions.
 */
final class RuleInputNames {
  /**
   * These names are also the binding keys and argument names in generated expressions.
   */
  static final String PAGE_NUMBER_RULE_INPUT_NAME = "batchNumber";
  static final String PAGE_URI_RULE_INPUT_NAME = "nextPageUri";
  static final String LAST_SYNC_TIME_RULE_INPUT_NAME = "lastSuccessfulSync";
  static final String IDENTIFIERS_RULE_INPUT_NAME = "identifiers";

  private RuleInputNames() {

  }
}
