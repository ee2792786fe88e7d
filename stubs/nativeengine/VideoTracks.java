// Stand-in for the native engine's local video tracks: camera, screen and custom video, their capture sources, the views they play to and the frames they hand the encoder.
package nativeengine;

import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNVideoCaptureConfig;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.QNVideoFormatPreset;
import com.qiniu.droid.rtc.media.RTCVideoTrackSource;
import com.qiniu.droid.rtc.media.VideoTrackCamera;
import com.qiniu.droid.rtc.media.VideoTrackScreen;
import com.qiniu.droid.rtc.renderer.video.RTCRenderView;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;

import org.britevel.VideoFrame;
import org.britevel.VideoProcessor;
import org.britevel.VideoSink;

import java.util.ArrayList;
import java.util.List;

final class VideoTracks {
    private VideoTracks() {
    }

    /**
     * A local video track: its capture source (camera, screen; none for custom video), the views
     * it plays to, and what it hands the encoder.
     */
    static final class VideoTrack extends NativeTrack {
        RTCVideoTrackSource source;
        QNVideoEncoderConfig encoderConfig;
        boolean previewEnabled = true;
        /** Frame-rate adaptation: when the next frame is due, 0 before the first. */
        private long nextFrameNs;

        VideoTrack(String tag, Object config, QNVideoEncoderConfig encoderConfig) {
            super(true, tag, config);
            this.encoderConfig = encoderConfig;
        }

        public static VideoTrack of(long handle) {
            return Engine.get(handle);
        }

        /** The views the track plays to get the frame, while the preview is on. */
        void render(VideoFrame frame) {
            List<Object> views;
            synchronized (sinks) {
                views = previewEnabled ? new ArrayList<>(sinks) : new ArrayList<>();
            }
            for (Object view : views) {
                if (view instanceof RTCRenderView) {
                    ((RTCRenderView) view).onRenderFrame(frame);
                } else {
                    ((VideoSink) view).onFrame(frame);
                }
            }
        }

        /** A frame reaches the encoder: it is counted, at its I420 size (nothing is compressed in this process). */
        synchronized void send(int width, int height) {
            framesSent++;
            bytesSent += (long) width * height * 3 / 2;
        }

        /**
         * The frame is cropped to the encoder's aspect ratio (centred) and scaled down to the
         * encoder's size (even), turned to the frame's orientation; frames come at most at the
         * encoder's rate, the next one being due one interval after the last kept.
         */
        synchronized VideoProcessor.FrameAdaptationParameters adapt(int width, int height, long timestampNs) {
            int[] size = encoderSize(encoderConfig);
            int outWidth = size[0];
            int outHeight = size[1];
            if ((width >= height) != (outWidth >= outHeight)) {
                int swap = outWidth;
                outWidth = outHeight;
                outHeight = swap;
            }
            int cropWidth = width;
            int cropHeight = height;
            if ((long) width * outHeight > (long) height * outWidth) {
                cropWidth = (int) ((long) height * outWidth / outHeight);
            } else {
                cropHeight = (int) ((long) width * outHeight / outWidth);
            }
            int scaleWidth = Math.min(cropWidth, outWidth) & ~1;
            int scaleHeight = Math.min(cropHeight, outHeight) & ~1;
            return RTCVideoTrackSource.createFrameAdaptationParameters((width - cropWidth) / 2,
                    (height - cropHeight) / 2, cropWidth, cropHeight, scaleWidth, scaleHeight, timestampNs,
                    !keepFrame(timestampNs, size[2]));
        }

        private boolean keepFrame(long timestampNs, int frameRate) {
            if (frameRate <= 0) {
                return true;
            }
            long intervalNs = 1_000_000_000L / frameRate;
            if (nextFrameNs != 0 && Math.abs(nextFrameNs - timestampNs) < 2 * intervalNs) {
                if (nextFrameNs > timestampNs) {
                    return false;
                }
                nextFrameNs += intervalNs;
                return true;
            }
            // The first frame, or one far from the expected time, starts the count again.
            nextFrameNs = timestampNs + intervalNs / 2;
            return true;
        }

        @Override
        public void destroy() {
            if (source != null) {
                source.dispose();
                source = null;
            }
            synchronized (sinks) {
                sinks.clear();
            }
            super.destroy();
        }
    }

    /** {width, height, frame rate} of the encoder config, from its preset when it has one. */
    static int[] encoderSize(QNVideoEncoderConfig config) {
        QNVideoFormatPreset preset = config.getVideoFormatPreset();
        if (preset == null) {
            return new int[]{config.getWidth(), config.getHeight(), config.getFrameRate()};
        }
        // Names read VIDEO_<width>x<height>_<frame rate>.
        String[] parts = preset.name().substring("VIDEO_".length()).split("[x_]");
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    }

    /**
     * The camera source is made and set up as the engine does; capture starts when the track's
     * startCapture asks for it.
     */
    static CameraVideoTrackImpl createCamera(QNCameraVideoTrackConfig config) {
        VideoTrack track = new VideoTrack(config.getTag(), config, config.getVideoEncoderConfig());
        track.multiProfile = config.isMultiProfileEnabled();
        VideoTrackCamera camera = new VideoTrackCamera();
        camera.init(config.getCameraFacing());
        camera.setNativeFrameObserver(track.handle);
        track.source = camera;
        track.impl = new CameraVideoTrackImpl(track.handle);
        return (CameraVideoTrackImpl) track.impl;
    }

    static void startCamera(long handle) {
        VideoTrack track = VideoTrack.of(handle);
        QNVideoCaptureConfig capture = ((QNCameraVideoTrackConfig) track.config).getVideoCaptureConfig();
        track.source.startCapture(capture.getWidth(), capture.getHeight(), capture.getFrameRate());
    }

    /** The screen is captured from the track's creation on, at the encoder's size and rate. */
    static ScreenVideoTrackImpl createScreen(QNScreenVideoTrackConfig config) {
        VideoTrack track = new VideoTrack(config.getTag(), config, config.getVideoEncoderConfig());
        track.multiProfile = config.isMultiProfileEnabled();
        VideoTrackScreen screen = new VideoTrackScreen();
        screen.setNativeFrameObserver(track.handle);
        track.source = screen;
        track.impl = new ScreenVideoTrackImpl(track.handle);
        int[] size = encoderSize(config.getVideoEncoderConfig());
        screen.startCapture(size[0], size[1], size[2]);
        return (ScreenVideoTrackImpl) track.impl;
    }

    static CustomVideoTrackImpl createCustom(QNCustomVideoTrackConfig config) {
        VideoTrack track = new VideoTrack(config.getTag(), config, config.getVideoEncoderConfig());
        track.multiProfile = config.isMultiProfileEnabled();
        track.impl = new CustomVideoTrackImpl(track.handle);
        return (CustomVideoTrackImpl) track.impl;
    }
}
