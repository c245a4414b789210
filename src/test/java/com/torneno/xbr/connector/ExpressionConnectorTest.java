/*
 * Checks how ExpressionConnector and TransformationConnector turn the rows a rule returns into
 * SourceField entries, each with a type name and a list of interchangeable type ids. The connector
 * evaluates the registered rule when it is asked for fields and infers one type for each field
 * across all rows. Separate hosts started with feature names show how the null-value, remapping
 * and record-documents toggles change which fields are kept and which types are offered. Bad
 * results are checked against the RecordDataSyncException message each one gives.
 */
package com.torneno.xbr.connector;

import static com.torneno.xbr.TestHost.input;
import static com.torneno.xbr.TestHost.returning;
import static com.torneno.xbr.TestHost.row;
import static com.torneno.xbr.TestHost.rows;
import static com.torneno.xbr.TestHost.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.sources.schema.SourceField;
import com.torneno.xbr.TestHost;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Field inference from the rows of the full-sync expression.
 */
class ExpressionConnectorTest {
  /**
   * Shared host with no toggles on; tests that need a toggle start their own host.
   */
  private static final TestHost HOST = new TestHost();
  private static final String NULL_VALUE_TOGGLE = "ae.records-and-persistence.sxbr-null-value-field";
  private static final String REMAPPING_TOGGLE = "ae.records-and-persistence.sxbr-field-remapping";

  @Test
  void infersOneTableOfFieldsFromTheRows() {
    // The two rows have different fields, and the result is their union in order of first
    // appearance: id and owner from the first row, then at and code.
    ExpressionConnector connector = new ExpressionConnector(HOST.evaluator, HOST.contexts,
        returning(rows(row("id", Type.INTEGER.valueOf(1), "owner", Type.USERNAME.valueOf("ann")),
            row("id", Type.INTEGER.valueOf(2), "at", Type.TIMESTAMP_WITH_TZ.valueOf(1.5),
                "code", Type.VARIANT.valueOf(Variant.toVariant(Type.STRING.valueOf("x")))))), HOST.toggles);
    assertEquals(1, connector.getTables().size());
    // The Variant that wraps a string is inferred as Text, so the wrapped value's type decides,
    // not Variant.
    assertEquals(List.of(
        new SourceField("id", "Integer", false, false, List.of(1L, 5L), 1L),
        new SourceField("owner", "User", false, false, List.of(3L, 4L), 4L),
        new SourceField("at", "Date and Time with Timezone", false, false, List.of(9L), 9L),
        new SourceField("code", "Text", false, false, List.of(3L, 4L), 3L)),
        connector.getFields(""));
  }

  @Test
  void transformationConnectorInfersUnderTheTransformationContext() {
    // The rule echoes its batchNumber input as the id, and id is inferred as Integer from that
    // value.
    String rule = rule(List.of(input("batchNumber", Type.INTEGER)),
        (inputs, context) -> rows(row("id", inputs.get("batchNumber"))));
    assertEquals(List.of(new SourceField("id", "Integer", false, false, List.of(1L, 5L), 1L)),
        new TransformationConnector(HOST.evaluator, HOST.contexts, rule, HOST.toggles).getFields(""));
    // A rule with no inputs cannot serve as a transformation, so inference fails with the
    // transformation input code.
    String unpaged = returning(rows(row("id", Type.INTEGER.valueOf(1))));
    RecordDataSyncException e = assertThrows(RecordDataSyncException.class,
        () -> new TransformationConnector(HOST.evaluator, HOST.contexts, unpaged, HOST.toggles).getFields(""));
    assertEquals("SXBR_INVALID_TRANSFORMATION_RULE_INPUT", e.getMessage());
  }

  @Test
  void nullFieldsAreReplacedByTypedOnesOrLeftOutWithoutTheToggle() {
    // Field a is null in one row and Decimal in the other; field b is null in both rows.
    String rule = returning(rows(row("a", Value.getNull(), "b", Value.getNull()), row("a", Type.DOUBLE.valueOf(2.0))));
    // Without the toggle, b, which is null in every row, is dropped, while a takes its type from
    // the row that has a value.
    assertEquals(List.of("a"), names(rule));
    // A fresh host with the null-value toggle on; the shared HOST stays without it.
    TestHost host = new TestHost(NULL_VALUE_TOGGLE);
    List<SourceField> fields = new ExpressionConnector(host.evaluator, host.contexts, rule, host.toggles).getFields("");
    assertEquals("Decimal", fields.get(0).getSourceFieldType());
    // A field null in every row may be stored as any type but an expression.
    assertEquals(new SourceField("b", "Null", false, false, List.of(3L, 1L, 2L, 12L, 7L, 9L, 8L, 4L, 5L, 6L), 0L),
        fields.get(1));
  }

  @Test
  void inconsistentTypesFailOrAreDroppedWithRemapping() {
    String rule = returning(rows(row("a", Type.INTEGER.valueOf(1), "b", Type.STRING.valueOf("x")),
        row("a", Type.STRING.valueOf("1"), "b", Type.STRING.valueOf("y"))));
    // a is Integer in one row and String in the other, which fails the whole inference and names
    // the field.
    RecordDataSyncException e = assertThrows(RecordDataSyncException.class, () -> names(rule));
    assertEquals("INCONSISTENT_FIELD_TYPE_INFERENCE [a]", e.getMessage());
    // With remapping on, the conflicting field a is dropped instead and b is kept.
    TestHost host = new TestHost(REMAPPING_TOGGLE);
    assertEquals(List.of("b"),
        new ExpressionConnector(host.evaluator, host.contexts, rule, host.toggles).getFields("").stream()
            .map(SourceField::getName).toList());
  }

  @Test
  void unsupportedTypesAndEmptyRowsAreRejected() {
    Value<ImmutableDictionary> map = Type.MAP.valueOf(ImmutableDictionary.empty());
    // a holds an Integer, then an empty map, and is left out. b holds an Integer, then a null, and
    // is kept.
    assertEquals(List.of("b"), names(
        returning(rows(row("a", Type.INTEGER.valueOf(1), "b", Type.INTEGER.valueOf(1)), row("a", map, "b", Value.getNull())))));
    // When the only field has an unsupported type nothing is left, and that fails.
    assertEquals("UNSUPPORTED_FIELD_TYPE_INFERENCE", assertThrows(RecordDataSyncException.class,
        () -> names(returning(rows(row("a", map))))).getMessage());
    // An empty list of rows gives the same code.
    assertEquals("UNSUPPORTED_FIELD_TYPE_INFERENCE", assertThrows(RecordDataSyncException.class,
        () -> names(returning(rows()))).getMessage());
    // An empty dictionary among the rows fails as a bad result type, not as an inference failure.
    assertEquals("SXBR_RESULT_INVALID_TYPE", assertThrows(RecordDataSyncException.class,
        () -> names(returning(rows(row("a", Type.INTEGER.valueOf(1)), ImmutableDictionary.empty()))))
        .getMessage());
  }

  @Test
  void documentsAreOfferedForDocumentValuesOrWithTheRecordDocumentsToggle() {
    // One row holding a Document, an Integer and a date with timezone.
    String rule = returning(rows(row("file", Type.DOCUMENT.valueOf(7), "count", Type.INTEGER.valueOf(3),
        "day", Type.DATE_WITH_TZ.valueOf(3))));
    assertEquals(List.of(
        new SourceField("file", "Document", false, false, List.of(1L, 5L, 6L), 6L),
        new SourceField("count", "Integer", false, false, List.of(1L, 5L), 1L),
        new SourceField("day", "Date with Timezone", false, false, List.of(7L), 7L)),
        new ExpressionConnector(HOST.evaluator, HOST.contexts, rule, HOST.toggles).getFields(""));
    TestHost host = new TestHost("ae.records-powered-ui.record-documents");
    // With the record-documents toggle, the Integer field count lists the same three type ids that
    // file lists without the toggle.
    assertEquals(List.of(1L, 5L, 6L), new ExpressionConnector(host.evaluator, host.contexts, rule, host.toggles)
        .getFields("").get(1).interchangeableTypes());
  }

  private static List<String> names(String rule) {
    // Uses the shared host, so every toggle is off.
    return new ExpressionConnector(HOST.evaluator, HOST.contexts, rule, HOST.toggles).getFields("").stream()
        .map(SourceField::getName).toList();
  }
}
