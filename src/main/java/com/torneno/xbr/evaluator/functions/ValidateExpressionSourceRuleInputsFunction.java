package com.torneno.xbr.evaluator.functions;

import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.xbr.evaluator.ExpressionEvaluator;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;

/**
 * Takes an expression UUID and a last-sync-time flag. Returns a map with isValid and
 * ruleInputCount from the evaluator's validation.
 */
public class ValidateExpressionSourceRuleInputsFunction extends Function {

    public static final Id FN_ID = new Id(Domain.SYS, "rtd_sxbr_validateExpressionSourceRuleInputs");

    @VisibleForTesting
	static final String IS_VALID_KEY = "isValid";
    @VisibleForTesting
	static final String RULE_INPUT_COUNT_KEY = "ruleInputCount";

    private final ExpressionEvaluator expressionEvaluator;

    public ValidateExpressionSourceRuleInputsFunction(ExpressionEvaluator expressionEvaluator) {
        this.expressionEvaluator = expressionEvaluator;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Exactly two arguments are required: the UUID, then the flag saying whether a last
        // successful sync time input is required.
        check(value, 2, 2);

        String expressionUuid = value[0].toString();
        boolean requiresLastSuccessfulSyncTime = value[1].booleanValue();
        ExpressionEvaluator.ValidationResult validationResult = expressionEvaluator.validateRuleInputs(expressionUuid, requiresLastSuccessfulSyncTime);

		// Map.of rejects null values and has no fixed iteration order, so the order of keys in the
		// result is not guaranteed.
		return Type.MAP.valueOf(ImmutableDictionary.of(Map.of(
				IS_VALID_KEY, Type.BOOLEAN.valueOf(validationResult.isValid() ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE),
				RULE_INPUT_COUNT_KEY, Type.INTEGER.valueOf(validationResult.ruleInputCount())
		)));
    }
}
