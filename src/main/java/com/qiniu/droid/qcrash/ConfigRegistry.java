package com.qiniu.droid.qcrash;

import java.util.HashSet;
import java.util.Set;

public class ConfigRegistry {
  /**
   * A HashSet keyed on Config equality, so adding an equal config again keeps only one copy.
   */
  public final Set<Config> configs = new HashSet<>();

  public static final ConfigRegistry INSTANCE = new ConfigRegistry();

  public static ConfigRegistry getInstance() {
    return INSTANCE;
  }

  public void addConfig(Config config) {
    configs.add(config);
  }

  /**
   * Returns the live set, not a copy.
   */
  public Set<Config> getConfigs() {
    return configs;
  }
}
