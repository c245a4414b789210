// Stand-in of the host platform: the service that lists a rule's inputs.
package com.appian.xbr;

import java.util.List;

public interface ExpressionSourceRuleService {
  List<ExpressionSourceRuleInput> getRuleInputs(String expressionRuleUuid);
}
