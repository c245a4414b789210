/*
 * Reads system document rows by slicing a list of child document IDs instead of evaluating a sync
 * expression, and passes null as the partial sync expression UUID. A batch at page offset zero
 * fetches all child IDs and keeps them in childrenDocIdsAll for later batches. Each batch takes
 * the slice from the offset up to offset plus limit and loads document versions for those IDs. The
 * end of that slice becomes the next offset.
 */
package com.torneno.xbr.query;

import com.torneno.record.data.query.BatchWithCursor;
import com.torneno.record.datasync.error.SourceExceptionTranslator;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.recorddocuments.sync.SystemDocumentContentService;
import com.torneno.xbr.ExpressionSourceScriptContextProvider;
import com.torneno.xbr.converters.AppianTypeToAdsTypeConverter;
import com.torneno.xbr.evaluator.ExpressionEvaluator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SystemDocumentDataReader extends ExpressionDataReader {

  private final SystemDocumentContentService systemDocumentContentService;
  /**
   * Loaded only when a batch starts at offset zero and reused by every later batch, so reads must
   * begin with an offset-zero cursor.
   */
  private List<Long> childrenDocIdsAll;

  public SystemDocumentDataReader(
      ExpressionEvaluator expressionEvaluator,

      String pagingSyncExpressionUuid,

      ReadOnlyRecordSource recordSource,

      AppianTypeToAdsTypeConverter appianTypeToAdsTypeConverter,

      ExpressionSourceScriptContextProvider expressionSourceScriptContextProvider,

      String recordTypeUuid,

      SourceExceptionTranslator sourceExceptionTranslator,

      RecordSourceSubType recordSourceSubType,

      SystemDocumentContentService systemDocumentContentService) {

    super(
        expressionEvaluator,
        pagingSyncExpressionUuid,
        null,
        recordSource,
        appianTypeToAdsTypeConverter,
        expressionSourceScriptContextProvider, recordTypeUuid,
        sourceExceptionTranslator,
        recordSourceSubType
    );
    this.systemDocumentContentService = systemDocumentContentService;
  }

  @Override
  BatchWithCursor<ExpressionCursor> readBatch(ExpressionCursor cursor, int limit, boolean isPreview) {
    int pageOffset = cursor.getPageOffset();
    int sourcePageNumber = cursor.getSourcePageNumber();

    try {
      if (pageOffset == 0) {
        childrenDocIdsAll = Arrays.stream(systemDocumentContentService.getAllChildrenIds_recordSync()).toList();
      }
      // Clamps the slice end to the list size; with 250 IDs and limit 100, offset 200 gives
      // toIndex 250, a slice of 50, and no more data afterwards.
      int toIndex = Math.min(childrenDocIdsAll.size(), pageOffset + limit);
      Long[] childrenDocIdsSubset = childrenDocIdsAll.subList(pageOffset, toIndex).toArray(Long[]::new);
      List<Map<String, Object>> documentDataResult = systemDocumentContentService.getVersionsPaging_recordSync(childrenDocIdsSubset, limit);

      return getBatchWithCursor(sourcePageNumber, documentDataResult, toIndex);
    } catch (Exception e) {
      throw getSourceExceptionTranslator().translateSourceException(e);
    }
  }

  /**
   * Unlike the inherited paging logic, the source page number increases on every batch, and the
   * next cursor carries neither a next-page token nor a last sync time.
   */
  private BatchWithCursor<ExpressionCursor> getBatchWithCursor(int sourcePageNumber, List<Map<String, Object>> batchRows, int nextPageOffset) {
    int nextSourcePageNumberBase = 1;
    int nextSourcePageNumber = sourcePageNumber + nextSourcePageNumberBase;
    boolean isMoreDataAvailable = nextPageOffset < childrenDocIdsAll.size();
    ExpressionCursor nextCursor = new ExpressionCursor(nextPageOffset, nextSourcePageNumber, null, null);
    return new BatchWithCursor<>(batchRows, isMoreDataAvailable, nextCursor);
  }
}
