// Stand-in of the host platform: an identifier, a key in a domain.
package com.torneno.core.expr;

import java.util.Objects;

public final class Id {
  private final Domain domain;
  private final String key;

  public Id(Domain domain, String key) {
    this.domain = domain;
    this.key = key;
  }

  public Domain getDomain() {
    return domain;
  }

  public String getKey() {
    return key;
  }

  /** The domain prefix, "!", then the key, as an expression refers to it. */
  public String toStringWithOriginalDomain() {
    return domain.getPrefix() + "!" + key;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Id other && domain == other.domain && key.equals(other.key);
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, key);
  }

  @Override
  public String toString() {
    return toStringWithOriginalDomain();
  }
}
