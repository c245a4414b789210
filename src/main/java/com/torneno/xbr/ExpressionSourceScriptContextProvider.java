package com.torneno.xbr;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.record.sources.RecordSourceSubType;

/**
 * Supplies the script context for a record source subtype. The sync variant also takes the record
 * type's UUID.
 */
public interface ExpressionSourceScriptContextProvider {
    AppianScriptContext getScriptContext(RecordSourceSubType recordSourceSubType);
    AppianScriptContext getSyncScriptContext(String recordTypeUuid, RecordSourceSubType recordSourceSubType);
}
