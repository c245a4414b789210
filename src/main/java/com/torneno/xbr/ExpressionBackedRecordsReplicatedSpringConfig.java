/*
 * Wires the expression evaluator and three rule-input expression functions as Spring beans, then
 * registers those functions by their FN_ID in one FunctionSupplier. Spring builds the evaluator
 * from the autowired collaborators, hands that single evaluator to each function bean, and passes
 * the three function beans into the supplier method. Two collaborators are optional, so the
 * evaluator may be built with null in their place.
 */
package com.torneno.xbr;

import com.appian.xbr.ExpressionSourceRuleService;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.service.expression.contentvalidation.ExpressionContentPolicyValidator;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.xbr.converters.AppianTypeToAdsTypeConverter;
import com.torneno.xbr.converters.AppianTypeToAdsTypeConverterImpl;
import com.torneno.xbr.evaluator.ExpressionEvaluator;
import com.torneno.xbr.evaluator.ExpressionEvaluatorImpl;
import com.torneno.xbr.evaluator.functions.GetBatchRuleInputFunction;
import com.torneno.xbr.evaluator.functions.GetExpressionSourceRuleInputsFunction;
import com.torneno.xbr.evaluator.functions.ValidateExpressionSourceRuleInputsFunction;
import com.google.common.collect.ImmutableMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExpressionBackedRecordsReplicatedSpringConfig {

    /**
     * Optional: if no validator bean exists this stays null and is passed to the evaluator as is.
     */
    @Autowired(required = false)
    ExpressionContentPolicyValidator expressionContentPolicyValidator;

    /**
     * Also optional, so it may reach the evaluator constructor as null.
     */
    @Autowired(required = false)
    ExpressionSourceRuleService expressionSourceRuleService;

    @Autowired
    SpringSecurityContext springSecurityContext;

    @Autowired
    private FeatureToggleClient featureToggleClient;

    @Autowired
    private ExtendedDataTypeProvider extendedDataTypeProvider;

    /**
     * Each of the three function beans takes the evaluator bean produced by expressionEvaluator()
     * as a parameter, so all three share that one evaluator.
     */
    @Bean
    public GetBatchRuleInputFunction getBatchRuleInputFunction(ExpressionEvaluator expressionEvaluator) {
        return new GetBatchRuleInputFunction(expressionEvaluator);
    }

    @Bean
    public GetExpressionSourceRuleInputsFunction getExpressionSourceRuleInputsFunction(
            ExpressionEvaluator expressionEvaluator) {
        return new GetExpressionSourceRuleInputsFunction(expressionEvaluator);
    }

    @Bean
    public ValidateExpressionSourceRuleInputsFunction validateExpressionSourceRuleInputsFunction(
            ExpressionEvaluator expressionEvaluator
    ) {
        return new ValidateExpressionSourceRuleInputsFunction(expressionEvaluator);
    }

    @Bean
    public AppianTypeToAdsTypeConverter appianTypeToAdsTypeConverter() {
        return new AppianTypeToAdsTypeConverterImpl();
    }

    /**
     * Reads the autowired fields when Spring calls it; the two optional ones are passed through
     * even when null.
     */
    @Bean
    public ExpressionEvaluator expressionEvaluator() {
        return new ExpressionEvaluatorImpl(
                expressionContentPolicyValidator,
                springSecurityContext,
                expressionSourceRuleService,
                featureToggleClient,
                extendedDataTypeProvider);
    }

    @Bean
    public FunctionSupplier expressionBackedRecordsReplicatedFunctionSupplier(
            GetBatchRuleInputFunction getBatchRuleInputFunction,
            GetExpressionSourceRuleInputsFunction getExpressionSourceRuleInputsFunction,
            ValidateExpressionSourceRuleInputsFunction validateExpressionSourceRuleInputsFunction
    ) {
        // ImmutableMap's builder throws on duplicate keys at build(), so if any two FN_ID values
        // were equal, context startup would fail here instead of one function silently replacing
        // another.
        ImmutableMap<Id, Function> functionMap = ImmutableMap.<Id, Function>builder()
                .put(GetBatchRuleInputFunction.FN_ID, getBatchRuleInputFunction)
                .put(GetExpressionSourceRuleInputsFunction.FN_ID, getExpressionSourceRuleInputsFunction)
                .put(ValidateExpressionSourceRuleInputsFunction.FN_ID, validateExpressionSourceRuleInputsFunction)
                .build();

        return new FunctionSupplier(functionMap);
    }

}
