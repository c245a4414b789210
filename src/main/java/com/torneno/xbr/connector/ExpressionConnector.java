/*
 * Exposes an expression-backed record source as a single table whose fields are inferred from the
 * data. getFields evaluates the full-sync expression once in the context from getScriptContext,
 * then populateInferredFields walks every row, devariants each value and turns it into a
 * SourceField via inferSourceField, while recording names whose types are unsupported or clash
 * across rows. getFields drops those names, fails if nothing remains, and routes every exception
 * through the expression exception translator. Subclasses change only which record source subtype
 * supplies the script context.
 */
package com.torneno.xbr.connector;

import static com.torneno.core.expr.fn.ref.Devariant.devariant;
import static com.torneno.record.datasync.error.SourceExpressionErrorException.ExpressionErrorCode.INCONSISTENT_FIELD_TYPE_INFERENCE;
import static com.torneno.record.datasync.error.SourceExpressionErrorException.ExpressionErrorCode.RESULT_INVALID_TYPE;
import static com.torneno.record.datasync.error.SourceExpressionErrorException.ExpressionErrorCode.UNSUPPORTED_FIELD_TYPE_INFERENCE;
import static com.torneno.record.sources.RecordSourceSubType.NONE;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.datasync.error.SourceExceptionTranslator;
import com.torneno.record.datasync.error.SourceExpressionErrorException;
import com.torneno.record.fields.AppianTypeToAdsAttributeTypeMapping;
import com.torneno.record.sources.schema.SourceField;
import com.torneno.record.sources.schema.SourceTable;
import com.torneno.record.sources.systemconnector.SourceSystemConnector;
import com.torneno.xbr.ExpressionSourceScriptContextProvider;
import com.torneno.xbr.evaluator.ExpressionEvaluator;
import com.torneno.xbr.exceptions.ExpressionSourceExceptionTranslator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ExpressionConnector implements SourceSystemConnector<SourceTable, SourceField> {

    // Supported types during field inference. These should be all devariant-able non-variant types
    private static final Type<?>[] SUPPORTED_TYPES = new Type[] {
            Type.BOOLEAN,
            Type.DATE,
            Type.DATE_WITH_TZ,
            Type.DOCUMENT,
            Type.DOUBLE,
            Type.GROUP,
            Type.NULL,
            Type.INTEGER,
            Type.STRING,
            Type.TIME,
            Type.TIMESTAMP,
            Type.TIMESTAMP_WITH_TZ,
            Type.USERNAME
    };
    /**
     * Support is decided by type id of the devariant row value, as in inference.
     */
    private static final Set<Long> SUPPORTED_TYPE_IDS = Arrays.stream(SUPPORTED_TYPES)
        .map(Type::getTypeId)
        .collect(Collectors.toSet());

    /**
     * Compared against getSourceFieldType(), which inferSourceField fills with the raw type name,
     * so a NULL value yields exactly this string.
     */
    private static final String NULL_TYPE = Type.NULL.getTypeName();

    private final ExpressionEvaluator expressionEvaluator;
    protected final ExpressionSourceScriptContextProvider expressionSourceScriptContextProvider;
    private final String fullSyncExpressionUuid;
    private final SourceExceptionTranslator sourceExceptionTranslator;
    private final FeatureToggleClient featureToggleClient;

    public ExpressionConnector(ExpressionEvaluator expressionEvaluator, ExpressionSourceScriptContextProvider sourceScriptContextProvider, String fullSyncExpressionUuid,
            FeatureToggleClient featureToggleClient) {
        this.expressionEvaluator = expressionEvaluator;
        this.expressionSourceScriptContextProvider = sourceScriptContextProvider;
        this.fullSyncExpressionUuid = fullSyncExpressionUuid;
        this.sourceExceptionTranslator = new ExpressionSourceExceptionTranslator();
        this.featureToggleClient = featureToggleClient;
    }

    @Override
    public List<SourceTable> getTables() {
        // Always one table built from two empty strings; getFields, getNumRows and doesTableExist
        // ignore the table name they are given.
        List<SourceTable> tableList = new ArrayList<>();
        tableList.add(new SourceTable("", ""));
        return tableList;
    }

    @Override
    public List<SourceField> getFields(String tableName) {
        try {
            // TODO: request field defaults alongside field values, or include required information in sourceFields returned here.
            AppianScriptContext scriptContext = getScriptContext();
            // The same script context is reused for row selection below, so the subtype chosen by
            // getScriptContext applies to both.
            Value<ImmutableDictionary[]> result = expressionEvaluator.execute(fullSyncExpressionUuid, scriptContext, "").rows();

            int resultLength = result.getLength();

            // Fields could appear across multiple rows. Combine fields according to the following rules:
            // - null types are always replaced by typed fields
            // - fields with an unsupported type will be omitted. Fields with one or more supported types and
            // one or more unsupported types along different rows will be omitted.
            // - fields whose types differ between rows fail inference, or are omitted when field remapping is enabled.
            Map<String, SourceField> inferredFieldMap = new LinkedHashMap<>();
            Set<String> fieldsWithInconsistentTypes = new LinkedHashSet<>();
            Set<String> fieldsWithUnsupportedTypes = new LinkedHashSet<>();

            // Fills the map and both sets in place; the map keeps first-seen field order, which
            // becomes the order of the returned list.
            populateInferredFields(resultLength, result, scriptContext, inferredFieldMap, fieldsWithUnsupportedTypes, fieldsWithInconsistentTypes);

            // With the remapping toggle off any clash is fatal and the error names every clashing
            // field, for example "amount, status"; with it on, clashing fields are just dropped by
            // the filter below.
            if (!featureToggleClient.isFeatureEnabled("ae.records-and-persistence.sxbr-field-remapping") && !fieldsWithInconsistentTypes.isEmpty()) {
                String joinedFieldNames = String.join(", " , fieldsWithInconsistentTypes);
                throw new SourceExpressionErrorException(INCONSISTENT_FIELD_TYPE_INFERENCE, joinedFieldNames);
            }

            // Removes unsupported and clashing names while keeping insertion order; keys come from
            // a map, so the merge function is never used.
            Map<String, SourceField> sanitizedInferredMap = inferredFieldMap.entrySet().stream()
                .filter(kv -> !fieldsWithUnsupportedTypes.contains(kv.getKey()))
                .filter(kv -> !fieldsWithInconsistentTypes.contains(kv.getKey()))
                .collect(Collectors.toMap(Entry::getKey,
                    Entry::getValue,
                    (x, y) -> y,
                    LinkedHashMap::new));

            // Reached when there are zero rows, when every field was unsupported or clashing, or
            // when every field was null in all rows with the null-value toggle off.
            if (sanitizedInferredMap.isEmpty()) {
                throw new SourceExpressionErrorException(UNSUPPORTED_FIELD_TYPE_INFERENCE);
            }

            return new ArrayList<>(sanitizedInferredMap.values());
        } catch (Exception e) {
            // This also catches the SourceExpressionErrorExceptions thrown above, so those pass
            // through the translator as well.
            throw sourceExceptionTranslator.translateSourceException(e);
        }
    }

    /**
     * Returns Integer.MIN_VALUE for every table without evaluating the expression.
     */
    @Override
    public int getNumRows(String tableName) {
        // TODO: consider computing row num, memoizing, and re-using from read sync.
        return Integer.MIN_VALUE;
    }

    @Override
    public boolean doesTableExist(String tableName) {
        return true;
    }

    private void populateInferredFields(int resultLength, Value<ImmutableDictionary[]> result,
        AppianScriptContext scriptContext, Map<String, SourceField> inferredFieldMapOut, Set<String> fieldsWithUnsupportedTypesOut,
        Set<String> fieldsWithInconsistentTypesOut) {
        for (int i = 0; i < resultLength; i++) {
            ImmutableDictionary rowResult = expressionEvaluator.selectSingleRow(result, i, false, scriptContext);

            // A null or empty row at any index aborts the whole inference with RESULT_INVALID_TYPE
            // rather than skipping that row.
            if (null == rowResult || ImmutableDictionary.empty().equals(rowResult)) {
                throw new SourceExpressionErrorException(RESULT_INVALID_TYPE);
            }

            for (Entry<String, Value> entry : rowResult.entrySet()) {
                Value<?> rawValue = entry.getValue();

                // Once a name is marked unsupported it stays marked, so later supported values for
                // it are skipped; if a supported value came first, the field is already in the map
                // and is dropped later by the filter in getFields.
                if (!SUPPORTED_TYPE_IDS.contains(devariant(rawValue).getType().getTypeId())) {
                    fieldsWithUnsupportedTypesOut.add(entry.getKey());
                    continue;
                } else if (fieldsWithUnsupportedTypesOut.contains(entry.getKey())) {
                    continue;
                }

                SourceField inferredSourceField = inferSourceField(entry.getKey(), rawValue);
                String inferredSourceFieldType = inferredSourceField.getSourceFieldType();
                SourceField existingSourceField = inferredFieldMapOut.get(entry.getKey());

                // With the null-value toggle off a null value is ignored, so a field null in every
                // row never appears; with it on, the first null creates a NULL-typed entry that a
                // later typed value replaces.
                if (NULL_TYPE.equals(inferredSourceFieldType) && !featureToggleClient.isFeatureEnabled("ae.records-and-persistence.sxbr-null-value-field")) {
                    continue;
                } else if (null == existingSourceField) {
                    inferredFieldMapOut.put(entry.getKey(), inferredSourceField);
                    continue;
                }

                // An existing NULL is replaced, a new NULL leaves the typed field alone, and two
                // different non-null types, e.g. INTEGER in row 0 and STRING in row 1, mark the
                // field inconsistent. Types are compared by raw type name, so STRING and USERNAME
                // in different rows also clash although inferSourceField lists them as
                // interchangeable.
                if (!inferredSourceFieldType.equals(existingSourceField.getSourceFieldType())) {
                    if (existingSourceField.getSourceFieldType().equals(NULL_TYPE)) {
                        inferredFieldMapOut.put(entry.getKey(), inferredSourceField);
                    } else if (!inferredSourceFieldType.equals(NULL_TYPE)) {
                        fieldsWithInconsistentTypesOut.add(inferredSourceField.getName());
                    }
                }
            }
        }
    }

    /**
     * Builds a field carrying the raw type name, two false flags, the ids it may be mapped to, and
     * a recommended id that starts as the raw type's id.
     */
    private SourceField inferSourceField(String key, Value<?> rawValue) {
        Value<?> value = devariant(rawValue);
        Type<?> rawType = value.getType();
        Long recommendedTypeId = rawType.getTypeId();
        List<Long> interchangeableTypes;


        if (Type.STRING.equals(rawType) || Type.USERNAME.equals(rawType)) {
            interchangeableTypes = asList(Type.STRING.getTypeId(), Type.USERNAME.getTypeId());
        } else if (Type.INTEGER.equals(rawType) || Type.GROUP.equals(rawType) || Type.DOCUMENT.equals(rawType)) {
            // A mutable list because DOCUMENT may be appended: a DOCUMENT value always lists
            // itself, while INTEGER or GROUP values list DOCUMENT only when the record-documents
            // toggle is on.
            interchangeableTypes = new ArrayList<>(asList(Type.INTEGER.getTypeId(), Type.GROUP.getTypeId()));

            if(Type.DOCUMENT.equals(rawType) || featureToggleClient.isFeatureEnabled("ae.records-powered-ui.record-documents")){
                interchangeableTypes.add(Type.DOCUMENT.getTypeId());
            }
        } else if (Type.TIMESTAMP_WITH_TZ.equals(rawType)) {
            // Zoned timestamps and dates recommend and allow only their plain counterpart, but the
            // field type name stays the zoned one.
            recommendedTypeId = Type.TIMESTAMP.getTypeId();
            interchangeableTypes = Collections.singletonList(Type.TIMESTAMP.getTypeId());
        } else if (Type.DATE_WITH_TZ.equals(rawType)) {
            recommendedTypeId = Type.DATE.getTypeId();
            interchangeableTypes = Collections.singletonList(Type.DATE.getTypeId());
        } else if (Type.NULL.equals(rawType)) {
            // A NULL value gives no type hint, so it allows every mapped Appian type id except the
            // one for EXPRESSION.
            interchangeableTypes = Stream.of(AppianTypeToAdsAttributeTypeMapping.values())
                .filter(v -> v != AppianTypeToAdsAttributeTypeMapping.EXPRESSION)
                .map(AppianTypeToAdsAttributeTypeMapping::getAppianTypeId)
                .collect(toList());
        } else {
            // Reached for BOOLEAN, DOUBLE, TIME, TIMESTAMP and DATE, each allowed to map only to
            // itself.
            interchangeableTypes = Collections.singletonList(rawType.getTypeId());
        }

        return new SourceField(
            key,
            rawType.getTypeName(),
            false,
            false,
            interchangeableTypes,
            recommendedTypeId);
    }

    /**
     * Chooses the NONE subtype; overriding this is how a subclass changes the context used by
     * getFields.
     */
    protected AppianScriptContext getScriptContext() {
        return expressionSourceScriptContextProvider.getScriptContext(NONE);
    }
}
