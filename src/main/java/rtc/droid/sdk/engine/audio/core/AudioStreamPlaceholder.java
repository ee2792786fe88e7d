/*
 * Records once, at class load, whether the audio mixing library was loaded.
 */
package rtc.droid.sdk.engine.audio.core;

import rtc.droid.util.FeatureConfig;

public class AudioStreamPlaceholder {
    public static final boolean ENABLED = FeatureConfig.getInstance().loadAmixLibrary();
    public synchronized void start() {
        throw null;
    }
}
