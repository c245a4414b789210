// Stand-in of the host platform: the types a record field can be stored as.
package com.torneno.record.fields;

import com.torneno.core.expr.portable.Type;

public enum AppianTypeToAdsAttributeTypeMapping {
  STRING(Type.STRING),
  INTEGER(Type.INTEGER),
  DOUBLE(Type.DOUBLE),
  BOOLEAN(Type.BOOLEAN),
  DATE(Type.DATE),
  TIMESTAMP(Type.TIMESTAMP),
  TIME(Type.TIME),
  USERNAME(Type.USERNAME),
  GROUP(Type.GROUP),
  DOCUMENT(Type.DOCUMENT),
  /** A field computed by an expression, of any type. */
  EXPRESSION(Type.VARIANT);

  private final Type<?> appianType;

  AppianTypeToAdsAttributeTypeMapping(Type<?> appianType) {
    this.appianType = appianType;
  }

  public Long getAppianTypeId() {
    return appianType.getTypeId();
  }
}
