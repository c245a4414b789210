/*
 * Reads rows from an expression-backed record source in batches for sync and preview, and reads
 * rows by identifier for partial sync. readBatch evaluates the paging expression only when the
 * cursor's page offset is zero and caches the result in expressionResult. Later calls slice that
 * cached result by offset and limit, so a reader instance must be driven from an offset-zero
 * cursor onward. Each selected row is converted field by field through transformRow, and its IDs
 * are checked for duplicates. When source paging is on, the first batches of source pages 1 and 2
 * are compared. getBatchWithCursor then derives the next cursor from the cached result, and
 * expression errors are routed through the source exception translator.
 */
package com.torneno.xbr.query;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.query.BatchWithCursor;
import com.torneno.record.data.query.PreviewSourceDataReader;
import com.torneno.record.data.query.SequentialSourceDataReader;
import com.torneno.record.datasync.error.SourceExceptionTranslator;
import com.torneno.record.datasync.error.SourceExpressionBatchErrorException;
import com.torneno.record.datasync.error.SourceExpressionErrorException;
import com.torneno.record.datasync.error.UnretriablePartialSyncExpressionErrorException;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.record.sources.systemconnector.shared.ExceptionHandlingByIdSourceDataReader;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tracing.TracingHelper;
import com.torneno.type.cdt.value.SortInfo;
import com.torneno.xbr.ExpressionSourceScriptContextProvider;
import com.torneno.xbr.converters.AppianTypeToAdsTypeConverter;
import com.torneno.xbr.evaluator.ExpressionEvaluator;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ExpressionDataReader extends ExceptionHandlingByIdSourceDataReader
    implements SequentialSourceDataReader<ExpressionCursor>, PreviewSourceDataReader {
  private final ExpressionEvaluator expressionEvaluator;
  private final String pagingSyncExpressionUuid;
  private final String partialSyncExpressionUuid;
  private final RecordSourceSubType recordSourceSubType;
  private final AppianTypeToAdsTypeConverter appianTypeToAdsTypeConverter;
  private final ExpressionSourceScriptContextProvider expressionSourceScriptContextProvider;
  /**
   * Maps each source field name to its type; filled once in init and used to decide which fields a
   * row keeps and how each value is converted.
   */
  private final Map<String, Type<?>> recordFieldTypeMap = new HashMap<>();
  /**
   * Shared across calls: written when a batch starts at page offset zero, then read by every later
   * batch of that source page and by getBatchWithCursor.
   */
  private ExpressionEvaluator.EvaluationResult expressionResult;
  /**
   * Stays null when no source field is flagged as the record ID; if several are flagged, the last
   * one seen in the field list wins.
   */
  private String idSourceFieldName;
  private String recordSourceContextExpr;
  private final String recordTypeUuid;
  /**
   * Holds the ID values of source page 1's first batch so that page 2's first batch can be
   * compared against them.
   */
  private Set<Object> firstPageFirstBatchIdValues;

  public ExpressionDataReader(
      ExpressionEvaluator expressionEvaluator,

      String pagingSyncExpressionUuid,
      String partialSyncExpressionUuid,

      ReadOnlyRecordSource recordSource,

      AppianTypeToAdsTypeConverter appianTypeToAdsTypeConverter,

      ExpressionSourceScriptContextProvider expressionSourceScriptContextProvider,

      String recordTypeUuid,
      SourceExceptionTranslator sourceExceptionTranslator,
      RecordSourceSubType recordSourceSubType
  ) {
    super(sourceExceptionTranslator);
    this.expressionEvaluator = expressionEvaluator;

    this.pagingSyncExpressionUuid = pagingSyncExpressionUuid;
    this.partialSyncExpressionUuid = partialSyncExpressionUuid;

    this.appianTypeToAdsTypeConverter = appianTypeToAdsTypeConverter;
    this.expressionSourceScriptContextProvider = expressionSourceScriptContextProvider;
    this.recordTypeUuid = recordTypeUuid;
    this.recordSourceSubType = recordSourceSubType;
    init(recordSource);
  }

  private void init(ReadOnlyRecordSource recordSource) {
    List<ReadOnlyRecordSourceField> sourceFields = recordSource.getSourceFieldsReadOnly();
    sourceFields.forEach(field -> {
      recordFieldTypeMap.put(field.getSourceFieldName(), Type.getType(field.getType()));
      if (field.getIsRecordId()) {
        idSourceFieldName = field.getSourceFieldName();
      }
    });
    this.recordSourceContextExpr = recordSource.getSourceContextExpr();
  }

  @Override
  public ExpressionCursor getInitialCursor() {
    return new ExpressionCursor();
  }

  @Override
  public ExpressionCursor getInitialCursor(long lastSyncTimeMillis) {
    return new ExpressionCursor(lastSyncTimeMillis);
  }

  @Override
  public BatchWithCursor<ExpressionCursor> readNext(ExpressionCursor cursor, int limit) {
    return readInner(cursor, limit);
  }

  @Override
  public BatchWithCursor<ExpressionCursor> readNext(ExpressionCursor cursor, int limit, int previewGridLimit) {
    return null;
  }

  public SourceExceptionTranslator getSourceExceptionTranslator() {
    return sourceExceptionTranslator;
  }

  /**
   * Always starts from a fresh cursor, so the expression is evaluated anew; isPreview changes both
   * row conversion and error wrapping.
   */
  public Batch readPreview(int limit) {
    return readBatch(new ExpressionCursor(), limit, /*isPreview=*/ true);
  }

  /**
   * Only limit is used here; start index, batch size, sort and grid limit do not affect the
   * result.
   */
  public Batch readPreview(int startIndex, int batchSize, int limit, SortInfo sortInfoList, int previewGridLimit) {
    return readPreview(limit);
  }

  /**
   * The count is the size of one preview batch read with this limit, not a separate count of the
   * whole source.
   */
  public int readPreviewTotalCount(int limit) {
    BatchWithCursor<ExpressionCursor> batch = readBatch(new ExpressionCursor(), limit, /*isPreview=*/ true);
    return batch.getRows().size();
  }

  private BatchWithCursor<ExpressionCursor> readInner(ExpressionCursor cursor, int limit) {
    return readBatch(cursor, limit, /*isPreview=*/ false);
  }

  /**
   * Package-private so a subclass can override it. It reads one batch: evaluate or reuse the
   * source result, select rows, convert them, validate IDs, then build the next cursor.
   */
  BatchWithCursor<ExpressionCursor> readBatch(ExpressionCursor cursor, int limit, boolean isPreview) {
    int pageOffset = cursor.getPageOffset();
    int sourcePageNumber = cursor.getSourcePageNumber();

    try {
      AppianScriptContext syncScriptContext = expressionSourceScriptContextProvider.getSyncScriptContext(recordTypeUuid, recordSourceSubType);
      boolean isSourcePagingEnabled = expressionEvaluator.isSourcePagingEnabled(pagingSyncExpressionUuid, recordSourceSubType, cursor);

      // Only the first batch of each source page runs the expression; at a non-zero offset the
      // result cached by an earlier call on this instance is reused.
      if (pageOffset == 0) {
        expressionResult = expressionEvaluator.execute(pagingSyncExpressionUuid, syncScriptContext, recordSourceContextExpr, cursor);
      }

      // Takes up to limit rows starting at pageOffset from the cached result.
      Value<ImmutableDictionary[]> selectedRowsList = expressionEvaluator.selectRows(expressionResult.rows(), pageOffset, limit, syncScriptContext);

      List<Map<String, Object>> batchRows = new ArrayList<>();
      for (int i = 0; i < selectedRowsList.getLength(); i++) {
        ImmutableDictionary row = expressionEvaluator.selectSingleRow(selectedRowsList, i, /*isPartialSync=*/ false, syncScriptContext);
        batchRows.add(transformRow(row, isPreview, /*isPartialSync=*/ false, syncScriptContext));
      }
      // Duplicate IDs inside the batch throw here, before any cross-page check runs.
      Set<Object> batchIdValues = getAndValidateIdValuesInBatch(batchRows);

      // Without an ID field there are no IDs to compare across pages.
      if (isSourcePagingEnabled && pageOffset == 0 && idSourceFieldName != null) {
        validateFirstTwoSourcePages(batchIdValues, sourcePageNumber);
      }

      return getBatchWithCursor(sourcePageNumber, batchRows, pageOffset, limit, isSourcePagingEnabled, cursor.getLastSyncTimeMillis());
    } catch (SourceExpressionErrorException expressionErrorException) {
      if (isPreview) {
        throw getSourceExceptionTranslator().translateSourceException(expressionErrorException);
      }
      throw getSourceExceptionTranslator().translateSourceException(
          new SourceExpressionBatchErrorException(expressionErrorException, sourcePageNumber)
      );
    }
    catch (Exception e) {
      throw getSourceExceptionTranslator().translateSourceException(e);
    }
  }

  /**
   * With source paging, a page is finished once offset plus limit reaches the cached row count.
   * For example, with 250 rows and limit 100, offsets go 0, 100, 200. At 200, 300 >= 250, so the
   * page number goes up by one and the offset resets to 0, forcing a new evaluation. Without
   * paging, the offset simply advances; at offset 200 only 50 rows come back, 50 != 100, so there
   * is no more data.
   */
  private BatchWithCursor<ExpressionCursor> getBatchWithCursor(int sourcePageNumber, List<Map<String, Object>> batchRows, int pageOffset, int batchLimit, boolean isSourcePagingEnabled, Long lastSyncTimeMillis) {
    int nextPageOffset;
    int nextSourcePageNumber;
    boolean isMoreDataAvailable;
    int nextSourcePageNumberBase = 1;

    int sourceResultRowCount = expressionResult.rows().getLength();
    String nextPage = expressionResult.nextPage();
    if (isSourcePagingEnabled) {
      boolean isSourcePageFinished = pageOffset + batchLimit >= sourceResultRowCount;
      nextSourcePageNumber = isSourcePageFinished ? sourcePageNumber + nextSourcePageNumberBase : sourcePageNumber;
      nextPageOffset = isSourcePageFinished ? 0 : pageOffset + batchLimit;
      // More data needs a non-empty batch and either a result that is not a page response or a
      // non-empty next-page token.
      isMoreDataAvailable = !batchRows.isEmpty() && (!expressionResult.isPageResponse() || !nextPage.isEmpty());
    } else {
      nextPageOffset = pageOffset + batchLimit;
      isMoreDataAvailable = batchRows.size() == batchLimit && nextPageOffset < sourceResultRowCount;
      // Without source paging everything is treated as a single source page.
      nextSourcePageNumber = 1;
    }

    ExpressionCursor nextCursor = new ExpressionCursor(nextPageOffset, nextSourcePageNumber, nextPage, lastSyncTimeMillis);
    return new BatchWithCursor<>(batchRows, isMoreDataAvailable, nextCursor);
  }

  /**
   * Preview keeps only the fields the row actually contains that are also known source fields.
   * Sync walks every known source field, so each output row has the full field set.
   */
  private Map<String, Object> transformRow(ImmutableDictionary row, boolean isPreview, boolean isPartialSync, AppianScriptContext scriptContext) {
    Map<String, Object> translatedRow = new HashMap<>();

    if (isPreview) {
      row.forEach((fieldName, value) -> {
        Type<?> storedType = recordFieldTypeMap.get(fieldName);
        if (storedType != null) {
          translatedRow.put(fieldName, appianTypeToAdsTypeConverter.convert(value, storedType, scriptContext));
        }
      });
    }
    else {
      recordFieldTypeMap.forEach((fieldName, storedType) -> {
        Value<?> value = row.get(fieldName);
        boolean isFieldNotPresent = (value == null);
        boolean isId = fieldName.equals(idSourceFieldName);
        // A missing ID field aborts the row through throwExpressionException; any other missing
        // field becomes a typed null before conversion.
        if (isFieldNotPresent) {
          if (isId) {
            throwExpressionException(isPartialSync);
          } else {
            value = Type.NULL.nullValue();
          }
        }

        Object adsValue = appianTypeToAdsTypeConverter.convert(value, storedType, scriptContext);
        translatedRow.put(fieldName, adsValue);
      });
    }
    return translatedRow;
  }

  /**
   * Runs only for the first batch of a source page. Page 1 stores its IDs. Page 2 throws if every
   * stored ID also appears in its batch; for example, {1,2,3} against {1,2,3,4} throws, while
   * {1,2,3} against {3,4,5} passes. An empty page-1 set also throws on page 2, and later pages are
   * not checked.
   */
  private void validateFirstTwoSourcePages(Set<Object> batchIdValues, int sourcePageNumber) {
    int firstSourcePage = 1;
    int secondSourcePage = 2;
    if (sourcePageNumber == firstSourcePage) {
      firstPageFirstBatchIdValues = batchIdValues;
    }
    //If the first 2 source pages returns the exact same row, the developer cannot write the correct source paging expression
    else if (sourcePageNumber == secondSourcePage
        && Sets.difference(firstPageFirstBatchIdValues, batchIdValues).isEmpty()) {
      throw new SourceExpressionErrorException(
          new AppianRuntimeException(ErrorCode.SXBR_SAME_DATA_ACROSS_BATCHES)
      );
    }
  }

  /**
   * Returns the distinct non-null ID values of the batch, or an empty set when there is no ID
   * field. For example, IDs [5,7,5] count as {5:2,7:1} and throw.
   */
  private Set<Object> getAndValidateIdValuesInBatch(List<Map<String, Object>> batchRows) {
    if (idSourceFieldName == null) {
      return Collections.emptySet();
    } else {
      Map<Object, Long> idValueCounts = batchRows.stream()
          .map(row -> row.get(idSourceFieldName))
          .filter(Objects::nonNull)// general null checks are elsewhere
          .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

      if (idValueCounts.values().stream().anyMatch(count -> count > 1)) {
        throw new SourceExpressionErrorException(
            new AppianRuntimeException(ErrorCode.SXBR_DUPLICATE_PK_WITHIN_BATCH)
        );
      }

      return idValueCounts.keySet();
    }
  }

  /**
   * Chooses the exception type by sync mode; only the non-partial path also records the failure
   * metric.
   */
  private void throwExpressionException(boolean isPartialSync) {
    // For partial syncs, if the record ID is not provided in the result set, we want to throw a exception.
    if (isPartialSync) {
      AppianRuntimeException nestedException = new AppianRuntimeException(ErrorCode.SXBR_RESULT_INVALID_TYPE_PARTIAL_SYNC);
      throw new UnretriablePartialSyncExpressionErrorException(nestedException);
    } else {
      ProductMetricsAggregatedDataCollector.recordData(ExpressionEvaluator.RECORD_SYNC_EXPRESSION_FAILED_OTHER_ERROR);
      AppianRuntimeException nestedException = new AppianRuntimeException(ErrorCode.SXBR_RESULT_INVALID_TYPE);
      throw new SourceExpressionErrorException(nestedException);
    }
  }

  /**
   * Reads the rows for the given identifiers with the partial sync expression, including all columns of the source.
   */
  public Batch readInnerAllColumns(Set<Object> identifiers) {
    try {
      AppianScriptContext syncScriptContext = expressionSourceScriptContextProvider.getSyncScriptContext(recordTypeUuid, recordSourceSubType);
      // The partial sync expression receives the whole identifier set in one evaluation, traced at
      // debug level.
      Value<ImmutableDictionary[]> resultListOfMap = TracingHelper.traceDebug(
          "ExpressionDataReader#partialSyncExpressionEvaluation",
          () -> expressionEvaluator.execute(partialSyncExpressionUuid, syncScriptContext, identifiers).rows()
      );
      // Returning more rows than identifiers were requested is rejected with both counts, for
      // example 4 rows for 3 identifiers; fewer rows are accepted.
      if (resultListOfMap.getLength() > identifiers.size()) {
        throw new UnretriablePartialSyncExpressionErrorException(
            new AppianRuntimeException(
                ErrorCode.SXBR_EXTRA_IDS_FROM_PARTIAL_SYNC,
                resultListOfMap.getLength(),
                identifiers.size()
            )
        );
      }

      // Offset 0 with the identifier count as limit takes at most one row per requested
      // identifier.
      Value<ImmutableDictionary[]> selectedRowsList = expressionEvaluator.selectRows(resultListOfMap, 0, identifiers.size(), syncScriptContext);

      List<Map<String, Object>> batch = new ArrayList<>();
      for (int i = 0; i < selectedRowsList.getLength(); i++) {
        // Flagging partial sync makes a row without its ID raise the partial-sync exception
        // instead of the ordinary expression error.
        ImmutableDictionary row = expressionEvaluator.selectSingleRow(selectedRowsList, i, /*isPartialSync=*/ true, syncScriptContext);
        Map<String, Object> transformedRow = TracingHelper.traceDebug(
            "ExpressionDataReader#partialSyncRowTransformation",
            () -> transformRow(row, /*isPreview=*/ false, /*isPartialSync=*/ true, syncScriptContext)
        );
        batch.add(transformedRow);
      }
      return new Batch(batch);
    } catch (SourceExpressionErrorException expressionErrorException) {
      throw getSourceExceptionTranslator().translateSourceException(expressionErrorException);
    }
  }
}
