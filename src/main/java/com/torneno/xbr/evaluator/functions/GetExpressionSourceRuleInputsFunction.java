/*
 * Lists the rule inputs of an expression source, given the expression's UUID string. eval fetches
 * the inputs from the ExpressionEvaluator, turns each one into an immutable dictionary keyed by
 * the public key constants, and returns them as a list of maps in the order the evaluator gave
 * them.
 */
package com.torneno.xbr.evaluator.functions;

import com.appian.xbr.ExpressionSourceRuleInput;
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
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.xbr.evaluator.ExpressionEvaluator;

import java.util.List;

public class GetExpressionSourceRuleInputsFunction extends Function {

	public final static Id FN_ID = new Id(Domain.SYS, "rtd_sxbr_getExpressionSourceRuleInputs");
	/**
	 * These key names make up the output shape that callers read, so renaming one changes what
	 * every returned map contains.
	 */
	public final static String ID_KEY = "id";
	public final static String NAME_KEY = "name";
	public final static String TYPE_ID_KEY = "typeId";
	public final static String IS_MULTIPLE_KEY = "isMultiple";

	private final ExpressionEvaluator expressionEvaluator;

	/**
	 *
	 * @param expressionEvaluator expression evaluator
	 */
	public GetExpressionSourceRuleInputsFunction(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
		// Exactly one argument, the expression UUID, is accepted.
		check(value, 1, 1);

		String expressionUuid = String.valueOf(value[0]);
		List<ExpressionSourceRuleInput> ruleInputs = expressionEvaluator.getRuleInputs(expressionUuid);
		// Each rule input maps to one dictionary, so an empty input list yields an empty list of
		// maps.
		ImmutableDictionary[] ruleInputDictionaries = ruleInputs.stream().map(expressionSourceRuleInput -> {
			FluentImmutableDictionary ruleInput = FluentImmutableDictionary.create();
			ruleInput.put(ID_KEY, Type.STRING.valueOf(expressionSourceRuleInput.getId()));
			ruleInput.put(NAME_KEY, Type.STRING.valueOf(expressionSourceRuleInput.getName()));
			// The type id is narrowed to int with a cast, so a value outside int range would not
			// come through intact.
			ruleInput.put(TYPE_ID_KEY, Type.INTEGER.valueOf((int)(expressionSourceRuleInput.getTypeId())));
			// isMultiple is stored through the integer boolean constants, the same form
			// Type.BOOLEAN values take in the batch function.
			ruleInput.put(IS_MULTIPLE_KEY, Type.BOOLEAN.valueOf(
					expressionSourceRuleInput.isMultiple() ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE));
			// The mutable builder is frozen here, so every element of the array is immutable.
			return ruleInput.toImmutableDictionary();
		}).toArray(ImmutableDictionary[]::new);

		return Type.LIST_OF_MAP.valueOf(ruleInputDictionaries);
	}
}
