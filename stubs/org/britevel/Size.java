// Stand-in for the WebRTC-style Size: a width and a height in pixels.
package org.britevel;

/**
 * There is no equals or hashCode here, unlike WebRTC's Size, so two sizes with the same width and
 * height are not equal.
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
