// Stand-in of the host platform: tells which features are turned on.
package com.torneno.features;

import java.util.Set;

public class FeatureToggleClient {
  private final Set<String> enabledFeatures;

  public FeatureToggleClient(String... enabledFeatures) {
    this.enabledFeatures = Set.of(enabledFeatures);
  }

  public boolean isFeatureEnabled(String featureName) {
    return enabledFeatures.contains(featureName);
  }
}
