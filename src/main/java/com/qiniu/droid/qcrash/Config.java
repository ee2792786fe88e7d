/*
 * Holds one caller's crash-reporting settings, the native library names plus package, version and
 * report URL, with chainable setters so a config can be built in one expression before it is
 * handed to the registry.
 */
package com.qiniu.droid.qcrash;

import java.util.ArrayList;
import java.util.List;

public class Config {
  public final List<String> soNames = new ArrayList<>();
  public String packageName = "unknownPackageName";
  public String version = "unknownVersion";
  public String reportUrl = "unknownReportUrl";

  public String getPackageName() {
    return packageName;
  }

  public Config setPackageName(String packageName) {
    this.packageName = packageName;
    return this;
  }

  public String getVersion() {
    return version;
  }

  public Config setVersion(String version) {
    this.version = version;
    return this;
  }

  /**
   * Returns a copy, so callers can't change the registered list through it.
   */
  public List<String> getSoNames() {
    return new ArrayList<String>(soNames);
  }

  public Config addSoNames(List<String> soNames) {
    this.soNames.addAll(soNames);
    return this;
  }

  public String getReportUrl() {
    return reportUrl;
  }

  public Config setReportUrl(String reportUrl) {
    this.reportUrl = reportUrl;
    return this;
  }

  @Override
  public int hashCode() {
    return soNames.hashCode() | packageName.hashCode() | version.hashCode();
  }

  /**
   * Equality, like the hash, ignores reportUrl, so a config that differs only in its URL counts as
   * already registered.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || Config.class != o.getClass()) {
      return false;
    }
    Config config = (Config) o;
    return soNames.equals(config.soNames) && packageName.equals(config.packageName) && version.equals(config.version);
  }
}
