// Stand-in for the WebRTC-style NativeLibraryLoader: loads a native library by name or path.
package org.britevel;

public interface NativeLibraryLoader {
    /**
     * Returns whether the library was loaded.
     */
    boolean load(String name);
}
