// Stand-in of the host platform: where a sequential read goes on from.
package com.torneno.record.data.query;

public interface Cursor {
}
