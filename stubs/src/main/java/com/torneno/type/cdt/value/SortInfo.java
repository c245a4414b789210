// Stand-in of the host platform: the sort of a preview grid, which the readers do not use.
package com.torneno.type.cdt.value;

public class SortInfo {
}
