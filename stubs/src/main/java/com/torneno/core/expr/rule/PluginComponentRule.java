// Stand-in of the host platform: a rule that a plug-in supplies, as a rule's definition references
// it.
package com.torneno.core.expr.rule;

import com.torneno.core.expr.Evaluable;

public class PluginComponentRule implements Evaluable {
}
