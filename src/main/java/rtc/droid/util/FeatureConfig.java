/*
 * Resolves and loads the native libraries for the beauty and audio-mixing features through a
 * lazily created singleton. With no library directory set, bare names go to System.loadLibrary;
 * once setLibraryDir is called, full file paths go to System.load instead. Beauty availability
 * comes from FeatureFlags.ENABLED alone.
 */
package rtc.droid.util;

import app.beauty.FeatureFlags;

import java.io.File;

/**
 * 本类用于帮助处理各种动态库的加载
 */
public class FeatureConfig {

    public String libraryDir = null;
    public String beautyLibName = "qndroid_beauty";
    public String amixLibName = "qndroid_amix";

    public FeatureConfig() {

    }

    /**
     * The holder class initializes on the first getInstance call, and class initialization
     * guarantees one instance across threads.
     */
    private static class InstanceHolder {
        public static final FeatureConfig INSTANCE = new FeatureConfig();
    }

    public static FeatureConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public enum SoType {
        PL_SO_TYPE_BEAUTY,
        PL_SO_TYPE_AMIX,
    }

    /**
     * enableBeauty only decides whether to log; the returned value is FeatureFlags.ENABLED either
     * way.
     */
    public static boolean checkBeautyAvailable(boolean enableBeauty) {
        if (enableBeauty && !FeatureFlags.ENABLED) {
            RtcLogger.error("SharedLibraryNameHelper", "Beauty is not available");
        }
        return FeatureFlags.ENABLED;
    }

    public void setLibraryDir(String dir) {
        libraryDir = dir;
    }

    public String getLibraryPath(final SoType type) {
        String ret;
        switch (type) {
            case PL_SO_TYPE_BEAUTY:
                if (libraryDir == null) {
                    ret = beautyLibName;
                } else {
                    // With directory "/data/libs" this yields "/data/libs/libqndroid_beauty.so".
                    ret = libraryDir + File.separator + "lib" + beautyLibName + ".so";
                }
                break;
            case PL_SO_TYPE_AMIX:
                if (libraryDir == null) {
                    ret = amixLibName;
                } else {
                    ret = libraryDir + File.separator + "lib" + amixLibName + ".so";
                }
                break;
            // Both current constants are handled above, so this throw fires only for any other
            // value.
            default:
                throw new IllegalArgumentException("cannot support the so type:" + type);
        }
        return ret;
    }

    public boolean loadBeautyLibrary() {
        return loadLibrary(getLibraryPath(SoType.PL_SO_TYPE_BEAUTY));
    }

    public boolean loadAmixLibrary() {
        return loadLibrary(getLibraryPath(SoType.PL_SO_TYPE_AMIX));
    }

    public final boolean loadLibrary(final String libraryName) {
        try {
            if (libraryName != null) {
                RtcLogger.info("SharedLibraryNameHelper","Loading library: " + libraryName);
                // A full path contains "/" and needs System.load, while a bare name goes to
                // System.loadLibrary, which adds the platform's lib prefix and .so suffix.
                if (libraryName.contains("/")) {
                    System.load(libraryName);
                } else {
                    System.loadLibrary(libraryName);
                }
                return true;
            }
        } catch (UnsatisfiedLinkError e) {
            RtcLogger.error("SharedLibraryNameHelper","Load error:" + e.getMessage());
        }
        return false;
    }

}
