// Stand-in for the WebRTC-style NativeLibrary: loads the engine library once through the given loader.
package org.britevel;

public class NativeLibrary {
    private static final String TAG = "NativeLibrary";
    private static final Object lock = new Object();
    private static boolean libraryLoaded;

    /**
     * Loader used by default: a bare name goes to System.loadLibrary, a path to a .so file to
     * System.load.
     */
    public static class DefaultLoader implements NativeLibraryLoader {
        @Override
        public boolean load(String name) {
            Logging.d(TAG, "Loading library: " + name);
            try {
                // WebRTC's loader only calls System.loadLibrary; this stub sends .so paths to
                // System.load.
                if (name.endsWith(".so")) {
                    System.load(name);
                } else {
                    System.loadLibrary(name);
                }
            } catch (UnsatisfiedLinkError e) {
                Logging.e(TAG, "Failed to load native library: " + name + ", " + e.getMessage());
                return false;
            }
            return true;
        }
    }

    /**
     * Loads the library once; later calls keep the first result.
     */
    public static void initialize(NativeLibraryLoader loader, String libraryNameOrPath) {
        synchronized (lock) {
            if (libraryLoaded) {
                Logging.d(TAG, "Native library has already been loaded.");
                return;
            }
            libraryLoaded = loader.load(libraryNameOrPath);
        }
    }
}
