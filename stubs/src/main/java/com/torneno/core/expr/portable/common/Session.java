// Stand-in of the host platform: the session a value is cast in; the script context is one.
package com.torneno.core.expr.portable.common;

public interface Session {
}
