// Stand-in of the host platform: the namespaces of identifiers, each written with its prefix.
package com.torneno.core.expr;

public enum Domain {
  SYS("fn"),
  RULE("rule"),
  RECORD_SOURCE_PARAMETER("p");

  private final String prefix;

  Domain(String prefix) {
    this.prefix = prefix;
  }

  public String getPrefix() {
    return prefix;
  }
}
