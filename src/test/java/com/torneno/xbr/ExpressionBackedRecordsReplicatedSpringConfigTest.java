/*
 * Checks that the plug-in's Spring config wires the three rule-input functions and that each one
 * runs through the FunctionSupplier bean. A shared TestHost loads the config once. Each test
 * registers a rule with a fresh UUID, looks a function up by id and evaluates it with a script
 * context for a record source subtype. It then compares the returned dictionary as a string or as
 * a value. One test also starts a bare context with only three beans beside the config, to show
 * that it still starts.
 */
package com.torneno.xbr;

import static com.torneno.xbr.TestHost.input;
import static com.torneno.xbr.TestHost.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.appian.xbr.ExpressionSourceRuleInput;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.xbr.evaluator.functions.GetBatchRuleInputFunction;
import com.torneno.xbr.evaluator.functions.GetExpressionSourceRuleInputsFunction;
import com.torneno.xbr.evaluator.functions.ValidateExpressionSourceRuleInputsFunction;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The config starts and the host calls the three functions through its FunctionSupplier.
 */
class ExpressionBackedRecordsReplicatedSpringConfigTest {
  /**
   * Static, so the plug-in context starts once and every test in the class uses it.
   */
  private static final TestHost HOST = new TestHost();
  private static final List<Id> FUNCTION_IDS = List.of(GetBatchRuleInputFunction.FN_ID,
      GetExpressionSourceRuleInputsFunction.FN_ID, ValidateExpressionSourceRuleInputsFunction.FN_ID);

  @Test
  void startsWithAndWithoutOptionalBeansAndSharesOneEvaluator() throws Exception {
    // Every function id must resolve, and each function must hold the same evaluator instance the
    // host took from Spring.
    for (Id id : FUNCTION_IDS) {
      Function function = HOST.spring.getBean(FunctionSupplier.class).getFunction(id);
      // The field is looked up by name, so renaming it in any of the three function classes breaks
      // this test.
      Field evaluator = function.getClass().getDeclaredField("expressionEvaluator");
      evaluator.setAccessible(true);
      assertSame(HOST.evaluator, evaluator.get(function));
    }
    // A second context built by hand with only these beans beside the config; try-with-resources
    // closes it before the test ends.
    try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext()) {
      spring.registerBean(SpringSecurityContext.class);
      spring.registerBean(FeatureToggleClient.class, () -> new FeatureToggleClient());
      spring.registerBean(ExtendedDataTypeProvider.class);
      spring.register(ExpressionBackedRecordsReplicatedSpringConfig.class);
      // Beans are built only here, after all the register calls above.
      spring.refresh();
      FUNCTION_IDS.forEach(id -> assertNotNull(spring.getBean(FunctionSupplier.class).getFunction(id)));
    }
  }

  @Test
  void getExpressionSourceRuleInputsListsTheInputs() throws Exception {
    // The second input is built directly so that it is multiple and has its own id, which input()
    // cannot give.
    String uuid = rule(List.of(input("batchNumber", Type.INTEGER),
        new ExpressionSourceRuleInput("in-ids", "identifiers", 1, true)), (inputs, context) -> null);
    ImmutableDictionary[] inputs = (ImmutableDictionary[]) call(GetExpressionSourceRuleInputsFunction.FN_ID,
        RecordSourceSubType.NONE, Type.STRING.valueOf(uuid)).getValue();
    assertEquals(2, inputs.length);
    // The string shows isMultiple as 0 or 1 and keeps the inputs in the order the rule declared
    // them.
    assertEquals("{id=input-batchNumber, name=batchNumber, typeId=1, isMultiple=0}", inputs[0].toString());
    assertEquals("{id=in-ids, name=identifiers, typeId=1, isMultiple=1}", inputs[1].toString());
  }

  @Test
  void getBatchRuleInputNamesThePagingInputOrGivesTheError() throws Exception {
    String paged = rule(List.of(input("page", Type.STRING)), (inputs, context) -> null);
    String unpaged = rule(List.of(), (inputs, context) -> null);
    String invalid = rule(List.of(input("batchNumber", Type.INTEGER), input("nextPageUri", Type.STRING)),
        (inputs, context) -> null);
    // A paging input is returned by name, and a rule with no inputs still succeeds with an empty
    // value. batchNumber together with nextPageUri is refused with a failure map.
    assertEquals("{success=1, value=page, error=}", batchRuleInput(paged, RecordSourceSubType.NONE));
    assertEquals("{success=1, value=, error=}", batchRuleInput(unpaged, RecordSourceSubType.NONE));
    assertEquals("{success=0, value=, error=SXBR_INVALID_RULE_INPUT}", batchRuleInput(invalid, RecordSourceSubType.NONE));
    // A transformation source needs exactly one input.
    assertEquals("{success=0, value=, error=SXBR_INVALID_TRANSFORMATION_RULE_INPUT}",
        batchRuleInput(unpaged, RecordSourceSubType.TRANSFORMATION));
  }

  @Test
  void validateExpressionSourceRuleInputsPassesTheFlagToTheValidation() throws Exception {
    String uuid = rule(List.of(input("lastSuccessfulSync", Type.TIMESTAMP)), (inputs, context) -> null);
    // With the flag 0, the rule with one timestamp input is reported invalid, and the count still
    // reports its one input.
    assertEquals(ImmutableDictionary.of(Map.of("isValid", Type.BOOLEAN.valueOf(0),
        "ruleInputCount", Type.INTEGER.valueOf(1))), validate(uuid, 0));
    // Only the flag changes between the two calls, and passing 1 makes the same rule valid.
    assertEquals(Type.BOOLEAN.valueOf(1), validate(uuid, 1).get("isValid"));
  }

  private static String batchRuleInput(String uuid, RecordSourceSubType subType) throws Exception {
    Value<?> result = call(GetBatchRuleInputFunction.FN_ID, subType, Type.STRING.valueOf(uuid));
    // The result is cast to MAP and its dictionary read, so callers compare its string form.
    return Type.MAP.cast(result, null).getValue().toString();
  }

  private static ImmutableDictionary validate(String uuid, int flag) throws Exception {
    return (ImmutableDictionary) call(ValidateExpressionSourceRuleInputsFunction.FN_ID, RecordSourceSubType.NONE,
        Type.STRING.valueOf(uuid), Type.BOOLEAN.valueOf(flag)).getValue();
  }

  /**
   * Each call looks the function up again by id and evaluates it from a fresh EvalPath with the
   * host's context for the subtype.
   */
  private static Value<?> call(Id id, RecordSourceSubType subType, Value<?>... args) throws Exception {
    return HOST.spring.getBean(FunctionSupplier.class).getFunction(id).eval(EvalPath.init(), args, HOST.context(subType));
  }
}
