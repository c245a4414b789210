// Stand-in of the host platform: what an evaluation being tracked was started for.
package com.torneno.core.evaluationstatus;

public interface SailEndpointData {
  EndpointType getEndpointType();

  enum EndpointType {
    SYNCED_EXPRESSION_BACKED_RECORDS
  }
}
