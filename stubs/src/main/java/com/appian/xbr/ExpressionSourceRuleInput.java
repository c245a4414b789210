// Stand-in of the host platform: one input of a rule.
package com.appian.xbr;

public final class ExpressionSourceRuleInput {
  private final String id;
  private final String name;
  private final long typeId;
  private final boolean multiple;

  public ExpressionSourceRuleInput(String id, String name, long typeId, boolean multiple) {
    this.id = id;
    this.name = name;
    this.typeId = typeId;
    this.multiple = multiple;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public long getTypeId() {
    return typeId;
  }

  public boolean isMultiple() {
    return multiple;
  }
}
