// Stand-in of the host platform: the qualified name of the PagingResponse record type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

public final class PageResponseConstants {
  public static final QName QNAME = new QName("urn:com:torneno:types", "PagingResponse");

  private PageResponseConstants() {}
}
