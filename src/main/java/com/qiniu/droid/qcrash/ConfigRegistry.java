/*
 * Process-wide set of registered configs; each addition rebuilds the flat array of native library
 * names that the native handler is given at init.
 */
package com.qiniu.droid.qcrash;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigRegistry {
  public final Set<Config> configs = new HashSet<>();

  public static final ConfigRegistry INSTANCE = new ConfigRegistry();

  public static ConfigRegistry getInstance() {
    return INSTANCE;
  }

  public void addConfig(Config config) {
    configs.add(config);
    // The native handler gets the so files of every registered config.
    List<String> soNames = new ArrayList<>();
    // Names come in set iteration order, and repeats across configs are kept.
    for (Config registered : configs) {
      soNames.addAll(registered.getSoNames());
    }
    CrashConfig.soNames = soNames.toArray(new String[0]);
  }

  public Set<Config> getConfigs() {
    return configs;
  }
}
