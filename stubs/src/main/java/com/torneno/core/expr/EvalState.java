// Stand-in of the host platform: keys of the state held on an evaluation path.
package com.torneno.core.expr;

public final class EvalState {
  private EvalState() {}

  public static <T> Key<T> generateNameKey(String name) {
    return new Key<>(name);
  }

  public static final class Key<T> {
    private final String name;

    private Key(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
