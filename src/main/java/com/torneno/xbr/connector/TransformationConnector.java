/*
 * Reuses all of ExpressionConnector's field inference but evaluates the expression in a script
 * context built for the TRANSFORMATION record source subtype.
 */
package com.torneno.xbr.connector;

import static com.torneno.record.sources.RecordSourceSubType.TRANSFORMATION;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.features.FeatureToggleClient;
import com.torneno.xbr.ExpressionSourceScriptContextProvider;
import com.torneno.xbr.evaluator.ExpressionEvaluator;

public class TransformationConnector extends ExpressionConnector {
    public TransformationConnector(ExpressionEvaluator expressionEvaluator, ExpressionSourceScriptContextProvider sourceScriptContextProvider, String fullSyncExpressionUuid,
                                   FeatureToggleClient featureToggleClient) {
        super(expressionEvaluator, sourceScriptContextProvider, fullSyncExpressionUuid, featureToggleClient);
    }

    /**
     * This override is the only difference; getFields uses the returned context for both
     * evaluation and row selection.
     */
    @Override
    protected AppianScriptContext getScriptContext() {
        return expressionSourceScriptContextProvider.getScriptContext(TRANSFORMATION);
    }
}
