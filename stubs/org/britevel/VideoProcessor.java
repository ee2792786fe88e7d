// Stand-in for the WebRTC-style VideoProcessor: the frame adaptation (crop, scale, drop) the capture source applies.
package org.britevel;

public interface VideoProcessor {

    /**
     * How one frame is adapted: the crop rectangle, the size it is scaled to, the timestamp of
     * the adapted frame, and whether the frame is dropped instead.
     */
    class FrameAdaptationParameters {
        public final int cropX;
        public final int cropY;
        public final int cropWidth;
        public final int cropHeight;
        public final int scaleWidth;
        public final int scaleHeight;
        public final long timestampNs;
        public final boolean drop;

        public FrameAdaptationParameters(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth,
                                         int scaleHeight, long timestampNs, boolean drop) {
            this.cropX = cropX;
            this.cropY = cropY;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
            this.scaleWidth = scaleWidth;
            this.scaleHeight = scaleHeight;
            this.timestampNs = timestampNs;
            this.drop = drop;
        }
    }

    /**
     * Returns null when the frame is dropped; otherwise a new frame, with the cropped and scaled
     * buffer, the same rotation and the parameters' timestamp, which the caller releases. The
     * input frame is left as it is.
     */
    static VideoFrame applyFrameAdaptationParameters(VideoFrame frame, FrameAdaptationParameters parameters) {
        if (parameters.drop) {
            return null;
        }
        VideoFrame.Buffer adaptedBuffer = frame.getBuffer().cropAndScale(parameters.cropX, parameters.cropY,
                parameters.cropWidth, parameters.cropHeight, parameters.scaleWidth, parameters.scaleHeight);
        return new VideoFrame(adaptedBuffer, frame.getRotation(), parameters.timestampNs);
    }
}
