// Stand-in of the host platform: tells whether a UUID is a system object's of a type.
package com.torneno.type.util;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRegistry;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.function.Predicate;

public final class SystemUuidPredicateResolver {
  private SystemUuidPredicateResolver() {}

  /** For rules, true for the UUID of a registered system rule; for other types, never. */
  public static Predicate<String> get(long typeId, ExtendedDataTypeProvider extendedDataTypeProvider) {
    if (typeId != Type.CONTENT_RULE.getTypeId()) {
      return uuid -> false;
    }
    return uuid -> {
      Rule rule = RuleRegistry.find(uuid);
      return rule != null && rule.isSystem();
    };
  }
}
