// Stand-in of the host platform: a source expression failed on a source page.
package com.torneno.record.datasync.error;

public class SourceExpressionBatchErrorException extends SourceExpressionErrorException {
  public SourceExpressionBatchErrorException(SourceExpressionErrorException cause, int sourcePageNumber) {
    super("Source page " + sourcePageNumber + ": " + cause.getMessage(), cause);
  }
}
