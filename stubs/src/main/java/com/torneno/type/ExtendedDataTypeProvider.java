// Stand-in of the host platform: the provider of data types, which the system-UUID predicate is
// resolved with. The stand-in's types are the constants of Type, so it holds nothing.
package com.torneno.type;

public class ExtendedDataTypeProvider {
}
