// Stand-in of the host platform: what an expression can reference (functions and rules).
package com.torneno.core.expr;

public interface Evaluable {
}
