// Stand-in of the host platform: a table of a source system.
package com.torneno.record.sources.schema;

public record SourceTable(String name, String displayName) {
}
