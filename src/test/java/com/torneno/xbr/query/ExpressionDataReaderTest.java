/*
 * Tests the expression data reader and the system document reader through one shared TestHost.
 * Rules are written as lambdas with rule(...), and readers are built with HOST.reader from a sync
 * rule, a partial sync rule, a subtype and a last argument. Batches are fetched with readNext,
 * starting from getInitialCursor; each later call takes the previous batch's next cursor. The
 * tests check how source pages map to batches, how preview and sync shape rows, how partial sync
 * checks the rows it gets back, and the error messages for bad or repeated data.
 */
package com.torneno.xbr.query;

import static com.torneno.xbr.TestHost.ids;
import static com.torneno.xbr.TestHost.input;
import static com.torneno.xbr.TestHost.people;
import static com.torneno.xbr.TestHost.returning;
import static com.torneno.xbr.TestHost.row;
import static com.torneno.xbr.TestHost.rows;
import static com.torneno.xbr.TestHost.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.data.query.BatchWithCursor;
import com.torneno.record.datasync.error.SourceExpressionBatchErrorException;
import com.torneno.record.datasync.error.UnretriablePartialSyncExpressionErrorException;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.recorddocuments.sync.SystemDocumentContentService;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.xbr.TestHost;
import com.torneno.xbr.exceptions.ExpressionSourceExceptionTranslator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Bulk sync, preview, partial sync and system documents, read as the host reads them.
 */
class ExpressionDataReaderTest {
  /**
   * One host serves every test, so its evaluator, converter and contexts are shared, while each
   * test makes its own rules and readers.
   */
  private static final TestHost HOST = new TestHost();

  @Test
  void bulkSyncReadsEveryBatchAcrossSourcePages() {
    // The rule has a batchNumber input and answers per source page: 3 rows on page 1, 2 on page 2,
    // none after.
    String paged = rule(List.of(input("batchNumber", Type.INTEGER)), (inputs, context) -> {
      int page = (Integer) inputs.get("batchNumber").getValue();
      return page == 1 ? people(1, 3) : page == 2 ? people(4, 5) : rows();
    });
    // With a limit of 2 a batch never spans source pages. Page 1's 3 rows give [1, 2] and [3],
    // page 2 gives [4, 5], and the empty page 3 gives an empty last batch with nothing more to
    // read.
    assertEquals(List.of(ids(1, 2), ids(3), ids(4, 5), ids()), readAll(HOST.reader(paged, null, RecordSourceSubType.NONE, null), 2));

    // The rule runs once, as the context's user; later batches slice its rows.
    List<String> users = new ArrayList<>();
    // This rule has no batchNumber input, so it is not asked for pages.
    String unpaged = rule(List.of(), (inputs, context) -> {
      users.add(SpringSecurityContext.getCurrentUser());
      return people(1, 5);
    });
    // The 5 rows are cut into 2, 2 and 1. The short last batch already reports no more, so no
    // empty batch follows, unlike the paged case.
    assertEquals(List.of(ids(1, 2), ids(3, 4), ids(5)), readAll(HOST.reader(unpaged, null, RecordSourceSubType.NONE, null), 2));
    assertEquals(List.of("tester"), users);
  }

  @Test
  void previewTakesTheConfiguredFieldsThatRowsHaveAndCountsUpToTheLimit() {
    // One row has an id and a field that is not configured, one has an id and a name, and one has
    // only an id.
    ExpressionDataReader reader = HOST.reader(returning(rows(
        row("id", Type.INTEGER.valueOf(1), "extra", Type.STRING.valueOf("x")),
        row("id", Type.INTEGER.valueOf(2), "name", Type.STRING.valueOf("Bo")),
        row("id", Type.INTEGER.valueOf(3)))), null, RecordSourceSubType.NONE, null);
    // Preview with limit 2 keeps the first two rows and drops extra. Where a row lacks name,
    // preview leaves the key out rather than adding null.
    assertEquals(List.of(Map.of("id", 1), Map.of("id", 2, "name", "Bo")), reader.readPreview(2).getRows());
    // The count stops at the limit: 3 rows count as 2 with limit 2, and as 3 with limit 10.
    assertEquals(2, reader.readPreviewTotalCount(2));
    assertEquals(3, reader.readPreviewTotalCount(10));
    // Sync fills a configured field that a row lacks with null.
    Map<String, Object> filled = new HashMap<>();
    // A HashMap is used because Map.of rejects null values.
    filled.put("id", 1);
    filled.put("name", null);
    assertEquals(filled, reader.readNext(reader.getInitialCursor(), 1).getRows().get(0));
  }

  @Test
  void partialSyncReadsTheIdentifiedRows() {
    // The identifiers arrive as an array of variants. The rule turns each one to text and then to
    // an integer, and keeps only the people whose id is among them.
    String partial = rule(List.of(input("identifiers", Type.INTEGER)), (inputs, context) -> {
      List<Integer> wanted = Arrays.stream((Variant[]) inputs.get("identifiers").getValue())
          .map(id -> Integer.valueOf(id.getValue().toString())).toList();
      return rows(Arrays.stream(people(1, 5).getValue())
          .filter(row -> wanted.contains((Integer) row.get("id").getValue())).toArray(ImmutableDictionary[]::new));
    });
    ExpressionDataReader reader = HOST.reader(null, partial, RecordSourceSubType.NONE, null);
    // Both the integer 5 and the text "2" match, thanks to that text round trip.
    assertEquals(ids(2, 5), ids(reader.readInnerAllColumns(Set.of(5, "2")).getRows()));

    // This rule ignores its identifiers and always returns people 1 to 3.
    ExpressionDataReader extra = HOST.reader(null, rule(List.of(input("identifiers", Type.INTEGER)),
        (inputs, context) -> people(1, 3)), RecordSourceSubType.NONE, null);
    // Asked for 1 and 2, it returns more rows than asked. That fails with an unretriable partial
    // sync error carrying a code and a list of ids.
    assertEquals("SXBR_EXTRA_IDS_FROM_PARTIAL_SYNC [3, 2]", assertThrows(
        UnretriablePartialSyncExpressionErrorException.class, () -> extra.readInnerAllColumns(Set.of(1, 2))).getMessage());
    ExpressionDataReader noId = HOST.reader(null, rule(List.of(input("identifiers", Type.INTEGER)),
        (inputs, context) -> rows(row("name", Type.STRING.valueOf("x")))), RecordSourceSubType.NONE, null);
    // Rows without an id field fail partial sync with a result type error.
    assertEquals("SXBR_RESULT_INVALID_TYPE_PARTIAL_SYNC", assertThrows(
        UnretriablePartialSyncExpressionErrorException.class, () -> noId.readInnerAllColumns(Set.of(1))).getMessage());
  }

  @Test
  void systemDocumentsAreReadInBatchesOfDocuments() {
    // Three documents, each added once, so each has version number 1.
    SystemDocumentContentService documents = new SystemDocumentContentService();
    documents.addVersion(11L, "a.txt");
    documents.addVersion(12L, "b.txt");
    documents.addVersion(13L, "c.txt");
    // The system document reader gets null where the expression reader gets its rule, an empty
    // field list, and the document service last.
    SystemDocumentDataReader reader = new SystemDocumentDataReader(HOST.evaluator, null,
        new ReadOnlyRecordSource(List.of(), null), HOST.converter, HOST.contexts, "documents",
        new ExpressionSourceExceptionTranslator(), RecordSourceSubType.NONE, documents);
    // A limit of 2 returns documents 11 and 12 and reports more to read.
    BatchWithCursor<ExpressionCursor> first = reader.readNext(reader.getInitialCursor(), 2);
    assertEquals(List.of(11L, 12L), first.getRows().stream().map(row -> row.get("documentId")).toList());
    assertTrue(first.hasMore());
    BatchWithCursor<ExpressionCursor> second = reader.readNext(first.getNextCursor(), 2);
    // The third document alone fills the second batch, which is the last; each row holds
    // documentId, versionNumber and name.
    assertEquals(List.of(Map.of("documentId", 13L, "versionNumber", 1, "name", "c.txt")), second.getRows());
    assertFalse(second.hasMore());
  }

  @Test
  void idsMustBePresentAndUniqueWithinABatchAndPagesMustDiffer() {
    // Two copies of person 1 in one page fail on the duplicate id, and the message names the
    // source page.
    assertEquals("Source page 1: SXBR_DUPLICATE_PK_WITHIN_BATCH",
        HOST.readFailure(returning(rows(people(1, 2).getValue()[0], people(1, 2).getValue()[0])), RecordSourceSubType.NONE));
    // A row with no id field fails as an invalid result type.
    assertEquals("Source page 1: SXBR_RESULT_INVALID_TYPE",
        HOST.readFailure(returning(rows(row("name", Type.STRING.valueOf("no id")))), RecordSourceSubType.NONE));
    // Without a configured id field, sync reads the rows unchecked, across source pages too.
    String onePage = rule(List.of(input("batchNumber", Type.INTEGER)),
        (inputs, context) -> inputs.get("batchNumber").getValue().equals(1) ? people(1, 1) : rows());
    // Name is the only configured field, so there is no id field to check.
    ExpressionDataReader noIdField = new ExpressionDataReader(HOST.evaluator, onePage, null,
        new ReadOnlyRecordSource(List.of(new ReadOnlyRecordSourceField("name", Type.STRING.getTypeId(), false)), null),
        HOST.converter, HOST.contexts, "record-type", new ExpressionSourceExceptionTranslator(), RecordSourceSubType.NONE);
    BatchWithCursor<ExpressionCursor> first = noIdField.readNext(noIdField.getInitialCursor(), 10);
    // Page 1 gives person 1, reduced to the configured name field.
    assertEquals(List.of(Map.of("name", "person 1")), first.getRows());
    // Page 2 is empty, which ends the read without an error.
    assertEquals(List.of(), noIdField.readNext(first.getNextCursor(), 10).getRows());
    // Every page returns the same two people.
    String samePages = rule(List.of(input("batchNumber", Type.INTEGER)), (inputs, context) -> people(1, 2));
    ExpressionDataReader reader = HOST.reader(samePages, null, RecordSourceSubType.NONE, null);
    // The first read takes both rows of page 1, and its cursor points to page 2.
    ExpressionCursor second = reader.readNext(reader.getInitialCursor(), 2).getNextCursor();
    assertEquals(2, second.getSourcePageNumber());
    // Page 2 repeats page 1's rows, so the read fails and names page 2.
    assertEquals("Source page 2: SXBR_SAME_DATA_ACROSS_BATCHES", assertThrows(
        SourceExpressionBatchErrorException.class, () -> reader.readNext(second, 2)).getMessage());
  }

  /**
   * Follows the cursors until a batch reports no more, collecting each batch's ids. The last batch
   * is kept even when it is empty.
   */
  static List<List<Object>> readAll(ExpressionDataReader reader, int limit) {
    List<List<Object>> batches = new ArrayList<>();
    BatchWithCursor<ExpressionCursor> batch = null;
    do {
      // A null batch marks the first call, which starts from the initial cursor.
      batch = reader.readNext(batch == null ? reader.getInitialCursor() : batch.getNextCursor(), limit);
      batches.add(ids(batch.getRows()));
    } while (batch.hasMore());
    return batches;
  }
}
