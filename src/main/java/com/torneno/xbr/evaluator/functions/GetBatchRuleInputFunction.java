/*
 * Returns, for one expression UUID, the name of the rule input to use for batch paging when source
 * paging is on. eval picks the record source subtype from the script context, asks the
 * ExpressionEvaluator whether paging is enabled for that UUID and subtype, and passes the outcome
 * to buildReturnDictionary, which returns a dictionary with success, value and error fields. A
 * SourceExpressionErrorException becomes a failed result carrying its localized message instead of
 * propagating.
 */
package com.torneno.xbr.evaluator.functions;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.datasync.error.SourceExpressionErrorException;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.xbr.evaluator.ExpressionEvaluator;

public class GetBatchRuleInputFunction extends Function {

	public final static Id FN_ID = new Id(Domain.SYS, "rtd_sxbr_getBatchRuleInput");
	private final ExpressionEvaluator expressionEvaluator;

	/**
	 *
	 * @param expressionEvaluator expression evaluator
	 */
	public GetBatchRuleInputFunction(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
		// Exactly one argument, the expression UUID, is accepted, and it is turned into text with
		// String.valueOf.
		check(value, 1, 1);

		String expressionUuid = String.valueOf(value[0]);
		try {
			// Transformation expressions are checked under the TRANSFORMATION subtype and all
			// others under NONE.
			RecordSourceSubType subType =
					ExpressionEvaluator.isTransformationExpression(context) ?
							RecordSourceSubType.TRANSFORMATION : RecordSourceSubType.NONE;

			if (expressionEvaluator.isSourcePagingEnabled(expressionUuid, subType)) {
				// Only the name of the first rule input the evaluator reports is returned.
				String ruleInputName = expressionEvaluator.getRuleInputs(expressionUuid).get(0).getName();
				return buildReturnDictionary(true, ruleInputName, null);
			} else {
				// Paging being off still counts as success, with both value and error null.
				return buildReturnDictionary(true, null, null);
			}
		} catch (SourceExpressionErrorException e) {
			// Only this exception type is caught, and its message is localized to the caller's
			// locale.
			return buildReturnDictionary(false, null, e.getLocalizedMessage(context.getLocale()));
		}
	}

	private Value<Dictionary> buildReturnDictionary(boolean isSuccess, String ruleInputName, String error) {
		Integer isSuccessInt = isSuccess ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
		// Field names line up by position with the values array, and a null name or error is
		// passed straight to Type.STRING.valueOf.
		String[] fields = {"success", "value", "error"};
		Value[] values = {
				Type.BOOLEAN.valueOf(isSuccessInt),
				Type.STRING.valueOf(ruleInputName),
				Type.STRING.valueOf(error)
		};
		Dictionary returnDictionary = new Dictionary(fields, values);
		return Type.DICTIONARY.valueOf(returnDictionary);
	}
}
