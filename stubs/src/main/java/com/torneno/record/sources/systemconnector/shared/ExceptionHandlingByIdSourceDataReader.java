// Stand-in of the host platform: the base of readers, which keeps their exception translator.
package com.torneno.record.sources.systemconnector.shared;

import com.torneno.record.datasync.error.SourceExceptionTranslator;

public abstract class ExceptionHandlingByIdSourceDataReader {
  protected final SourceExceptionTranslator sourceExceptionTranslator;

  protected ExceptionHandlingByIdSourceDataReader(SourceExceptionTranslator sourceExceptionTranslator) {
    this.sourceExceptionTranslator = sourceExceptionTranslator;
  }
}
