/*
 * Exposes whether the beauty library loaded, read once at class initialization.
 */
package app.beauty;

import rtc.droid.util.FeatureConfig;

public class FeatureFlags {
    public static final boolean ENABLED = FeatureConfig.getInstance().loadBeautyLibrary();
}
