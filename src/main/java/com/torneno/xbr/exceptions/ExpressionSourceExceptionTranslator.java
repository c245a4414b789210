package com.torneno.xbr.exceptions;

import com.torneno.record.datasync.error.GenericDataSyncException;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.SourceExceptionTranslator;

/**
 * A translator of source exceptions for expression-backed records.
 */
public class ExpressionSourceExceptionTranslator implements SourceExceptionTranslator {

    /**
     * Translates a source expression's encountered exception into an expression-backed error that inherits from RecordDataSyncException.
     *
     * @param e The exception thrown by an expression backed record source's expression.
     * @return The expression-backed data sync error, The exception is inheriting from a RecordDataSyncException class.
     * A null exception causes a RuntimeException to be thrown.
     */
    @Override
    public RecordDataSyncException translateSourceException(Exception e) {
        // A null exception is rejected, so every returned value is non-null.
        if (null == e) {
            throw new RuntimeException("Unexpected null exception encountered");
        }

        // Exceptions that are already RecordDataSyncException pass through unchanged so they are
        // not wrapped twice. All others become GenericDataSyncException.
        if (e instanceof RecordDataSyncException) {
            return (RecordDataSyncException) e;
        } else {
            return new GenericDataSyncException(e);
        }
    }
}
