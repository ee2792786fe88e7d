/*
 * Robolectric tests follow video frames from the camera, screen capture, custom frames and pushed
 * images to frame listeners and render views, and unit-check the I420-to-NV21 converter, watermark
 * geometry and fitting, and the image replacer. The shared Events object logs camera events and
 * frames in order and keeps the last frame's bytes and transform matrix. Time is driven by
 * advance(), which runs the capture thread's queue around a jump of the main looper's clock, so
 * frame timestamps in the log are exact multiples of the frame interval. tearDown deinitializes
 * the SDK after every test.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import app.rtc.manager.RtcCore;

import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNTexture;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import org.britevel.JavaI420Buffer;
import org.britevel.NV21Buffer;
import org.britevel.Size;
import org.britevel.VideoFrame;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import DalviRa.DalviRa.DalviRa.Wja3o2vx62.texture.VideoTrackImageReplacer;
import rtc.droid.core.engine.video.sink.I420ToNv21Converter;
import rtc.droid.core.engine.watermark.WaterMarkProcessor;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

    /** Camera events and frames, in order, as "name args". */
    static class Events implements QNCameraEventListener, QNVideoFrameListener {
        /**
         * Synchronized because frames may be logged from the capture thread while the test calls
         * take(), which copies and clears under the same lock.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        /**
         * Cloned so the bytes stay as they were at the callback even if the sender reuses its
         * array.
         */
        byte[] lastData;
        float[] lastMatrix;
        /** Timestamps are logged in ms from the first frame's. */
        long firstNs = -1;

        /**
         * The first timestamp seen becomes the base: a frame 50 ms after it logs 50.
         * assertImageFrame uses the same base, so camera and image frames share one timeline.
         */
        long ms(long timestampNs) {
            if (firstNs < 0) {
                firstNs = timestampNs;
            }
            return (timestampNs - firstNs) / 1_000_000;
        }

        @Override
        public int[] onCameraOpened(List<Size> sizes, List<Integer> fpsRanges) {
            return null;
        }

        @Override
        public void onCaptureStarted() {
            log.add("started");
        }

        @Override
        public void onCaptureStopped() {
            log.add("stopped");
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            log.add("error " + errorCode);
        }

        @Override
        public void onPushImageError(int errorCode, String errorMessage) {
            log.add("imageError " + errorCode);
        }

        @Override
        public void onYUVFrameAvailable(byte[] data, QNVideoFrameType type, int width, int height, int rotation,
                                        long timestampNs) {
            lastData = data.clone();
            log.add("yuv " + type + " " + data.length + " " + width + "x" + height + " " + rotation + " " + ms(timestampNs));
        }

        @Override
        public int onTextureFrameAvailable(int textureId, QNVideoFrameType type, int width, int height, int rotation,
                                           long timestampNs, float[] transformMatrix) {
            lastMatrix = transformMatrix.clone();
            log.add("texture " + width + "x" + height);
            // Hands the texture back unchanged.
            return textureId;
        }

        List<String> take() {
            synchronized (log) {
                List<String> copy = new ArrayList<>(log);
                log.clear();
                return copy;
            }
        }
    }

    private final Events events = new Events();

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    private static void init() {
        QNRTC.init(RuntimeEnvironment.getApplication(), new QNRTCSetting(), null);
    }

    /**
     * Runs what the capture thread was just given, lets ms pass, then runs what is due on the
     * capture thread and the main thread.
     */
    private static void advance(long ms) {
        // Capture tasks are run both before and after the clock moves, so work posted before the
        // jump and work that became due with it both run before the main looper catches up.
        runCaptureThread();
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        runCaptureThread();
        ShadowLooper.idleMainLooper();
    }

    private static void runCaptureThread() {
        // Matched by thread name; with no capture thread this does nothing.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CaptureThread")) {
                shadowOf(looper).idle();
            }
        }
    }

    private static Activity activity() {
        // setup() takes the activity through its lifecycle so the views get a live context.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private QNCameraVideoTrack startBackCamera(QNRenderView view) {
        // At 20 fps frames are 1000/20 = 50 ms apart.
        QNCameraVideoTrack track = QNRTC.createCameraVideoTrack(new QNCameraVideoTrackConfig()
                .setCameraFacing(QNCameraFacing.BACK).setVideoCaptureConfig(new QNVideoCaptureConfig(640, 480, 20)));
        track.setCameraEventListener(events);
        track.setVideoFrameListener(events);
        track.play(view);
        track.startCapture();
        // advance(0) delivers the start event and the frame due at time 0.
        advance(0);
        return track;
    }

    @Test
    public void cameraCapturesToListenerAndViewUntilStopped() {
        init();
        QNSurfaceView view = new QNSurfaceView(activity());
        QNCameraVideoTrack track = startBackCamera(view);
        // In 50 ms two frames are due, at 0 and 50 ms; each NV21 copy holds 640 * 480 * 3/2 =
        // 460800 bytes and carries the back camera's rotation of 90.
        advance(50);
        // Frame n is due n/20 s after the start: a texture for processing, then its NV21 copy.
        assertEquals(Arrays.asList("started", "texture 640x480", "yuv YUV_NV21 460800 640x480 90 0",
                "texture 640x480", "yuv YUV_NV21 460800 640x480 90 50"), events.take());
        VideoFrame shown = view.getLastFrame();
        assertEquals(640, shown.getBuffer().getWidth());
        assertEquals(90, shown.getRotation());

        // The capturer's zoom ratios (in percent) come back as factors; mirror and switch reach it.
        assertEquals(Arrays.asList(1.0f, 1.5f, 2.0f, 3.0f, 4.0f), track.getZooms());
        // In the column-major 4x4 matrix, index 0 is the x scale and index 12 the x offset, so -1
        // and 1 there give x' = 1 - x.
        track.setMirror(true);
        advance(50);
        // A mirrored texture reads x as 1 - x.
        assertEquals(-1f, events.lastMatrix[0], 0f);
        assertEquals(1f, events.lastMatrix[12], 0f);

        List<String> switched = new ArrayList<>();
        track.switchCamera(new QNCameraSwitchResultCallback() {
            @Override
            public void onSwitched(boolean isFrontCamera) {
                switched.add("front " + isFrontCamera);
            }

            @Override
            public void onError(String errorMessage) {
                switched.add(errorMessage);
            }
        });
        // The switch result arrives only after the capture thread and main looper run.
        advance(0);
        assertEquals(Collections.singletonList("front true"), switched);

        // Drops whatever was logged during the switch.
        events.take();
        track.stopCapture();
        // stopCapture reports "stopped" at once, before any looper runs.
        assertEquals(Collections.singletonList("stopped"), events.take());
        // The view must keep this frame: no new frames arrive in the next 200 ms.
        long shownAt = view.getLastFrame().getTimestampNs();
        advance(200);
        assertTrue(events.take().isEmpty());
        assertEquals(shownAt, view.getLastFrame().getTimestampNs());
    }

    @Test
    public void cameraEffectsAndPushImageReachTheView() {
        init();
        QNSurfaceView view = new QNSurfaceView(activity());
        QNCameraVideoTrack track = QNRTC.createCameraVideoTrack(new QNCameraVideoTrackConfig()
                .setCameraFacing(QNCameraFacing.BACK).setVideoCaptureConfig(new QNVideoCaptureConfig(640, 480, 20)));
        // Beauty and watermark are set before capture starts, so the first frame already goes
        // through the effects.
        track.setBeauty(new QNBeautySetting(0.5f, 0.8f, 0.3f));
        QNVideoWaterMark waterMark = new QNVideoWaterMark(RuntimeEnvironment.getApplication());
        waterMark.setResourceBitmap(Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888));
        track.setWaterMark(waterMark);
        track.setCameraEventListener(events);
        track.setVideoFrameListener(events);
        track.play(view);
        track.startCapture();
        advance(0);
        // The frame went through the effect processor's framebuffer.
        VideoFrame.TextureBuffer shown = (VideoFrame.TextureBuffer) view.getLastFrame().getBuffer();
        // An RGB texture buffer, not the camera's own texture type.
        assertEquals(VideoFrame.TextureBuffer.Type.RGB, shown.getType());

        QNImage image = new QNImage(RuntimeEnvironment.getApplication())
                .setResourceBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // 0 means the image was accepted; loading it happens later.
        assertEquals(0, track.pushImage(image));
        events.take();
        advance(50);
        // The camera stops once the image is ready; image frames follow the last camera frame
        // (at 50 ms) every 1000/20 ms, upright at the frame's turned size.
        assertTrue(events.take().contains("stopped"));
        // A 640x480 camera frame at rotation 90 turned upright is 480 wide and 640 high; the next
        // image frame is due at 50 + 50 = 100 ms.
        assertImageFrame(view.getLastFrame(), 100);
        advance(50);
        assertImageFrame(view.getLastFrame(), 150);

        // A null image ends the replacement and restarts the camera, whose frames carry rotation
        // 90 again.
        assertEquals(0, track.pushImage(null));
        advance(50);
        assertTrue(events.take().contains("started"));
        assertEquals(90, view.getLastFrame().getRotation());
    }

    @Test
    public void pushImageRejectsAnInvalidImageAndReportsAnUnreadableOne() throws IOException {
        init();
        QNCameraVideoTrack track = startBackCamera(new QNSurfaceView(activity()));
        // An image with no source is rejected at once with ERROR_INVALID_PARAMETER, while the
        // unreadable file below is accepted and fails later through onPushImageError.
        assertEquals(QNErrorCode.ERROR_INVALID_PARAMETER, track.pushImage(new QNImage(RuntimeEnvironment.getApplication())));
        // A file that is no image decodes to nothing, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The file sits in the app cache dir and holds plain text.
        File notAnImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "not-an-image.png");
        Files.write(notAnImage.toPath(), "text".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, track.pushImage(new QNImage(RuntimeEnvironment.getApplication())
                .setResourcePath(notAnImage.getPath())));
        advance(50);
        assertTrue(events.take().contains("imageError " + QNErrorCode.ERROR_IMAGE_PARSER_FAILED));
    }

    private void assertImageFrame(VideoFrame frame, long timestampMs) {
        // Pushed image frames are already upright, so rotation is 0.
        assertEquals(0, frame.getRotation());
        assertEquals(480, frame.getBuffer().getWidth());
        assertEquals(640, frame.getBuffer().getHeight());
        assertEquals(VideoFrame.TextureBuffer.Type.RGB, ((VideoFrame.TextureBuffer) frame.getBuffer()).getType());
        assertEquals(timestampMs, events.ms(frame.getTimestampNs()));
    }

    @Test
    public void screenCapturesAfterPermission() {
        init();
        Activity activity = activity();
        // requestPermission starts an activity for result with the SDK's request code.
        assertTrue(QNScreenVideoTrack.requestPermission(activity));
        assertEquals(QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A canceled result fails the check and an OK result with an intent passes it.
        assertFalse(QNScreenVideoTrack.checkActivityResult(8000, Activity.RESULT_CANCELED, null));
        assertTrue(QNScreenVideoTrack.checkActivityResult(8000, Activity.RESULT_OK, new Intent()));

        // 320x240 at 10 fps, so frames are 100 ms apart.
        QNScreenVideoTrack track = QNRTC.createScreenVideoTrack(new QNScreenVideoTrackConfig()
                .setVideoEncoderConfig(new QNVideoEncoderConfig(320, 240, 10, 500)));
        track.setVideoFrameListener(events);
        advance(100);
        // I420 screen frames at 10 fps reach the listener as NV21: Y plane, then V,U pairs. The
        // first frame is due as capture starts, so it may come before the listener is set.
        List<String> frames = events.take();
        // The last frame, 100 ms after the first one logged, holds 320 * 240 * 3/2 = 115200 bytes.
        assertEquals("yuv YUV_NV21 115200 320x240 0 100", frames.get(frames.size() - 1));
        assertTrue(frames.size() <= 2);
        // Offset 2 * 320 + 3 is row 2, column 3 of the Y plane; offset 320 * 240 is the first byte
        // after it, the first V, where 128 is the neutral chroma value.
        assertEquals((byte) (3 + 2 + 1), events.lastData[2 * 320 + 3]);
        assertEquals((byte) 128, events.lastData[320 * 240]);
    }

    @Test
    public void customVideoFramesReachEngineAndListener() {
        init();
        QNCustomVideoTrack track = QNRTC.createCustomVideoTrack();
        QNSurfaceView view = new QNSurfaceView(activity());
        track.play(view);
        track.setVideoFrameListener(events);
        // 16 * 8 * 3/2 = 192 bytes, each set to its own index so any reordering shows up.
        byte[] nv21 = new byte[16 * 8 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) i;
        }
        // This is the first frame Events sees, so its 5 ms timestamp becomes the base and logs as
        // 0.
        track.pushVideoFrame(QNVideoFrame.createFromNV21(nv21, 16, 8, 90, 5_000_000L));
        assertEquals(Collections.singletonList("yuv YUV_NV21 192 16x8 90 0"), events.take());
        assertArrayEquals(nv21, events.lastData);
        assertEquals(16, view.getLastFrame().getBuffer().getWidth());
        assertEquals(90, view.getLastFrame().getRotation());

        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        // Texture 7 of OES type with an identity transform; the handler names the main looper as
        // the thread for the texture's work.
        QNTexture texture = QNTexture.create(7, QNTexture.TextureType.OES, identity, new Handler(Looper.getMainLooper()));
        // 9 ms minus the 5 ms base logs as 4, and the I420 readback is 32 * 18 * 3/2 = 864 bytes.
        track.pushVideoFrame(QNVideoFrame.createFromTextureRGB(texture, 32, 18, 0, 9_000_000L));
        // The texture is read back as I420 and handed on as such; the listener gets NV21.
        assertEquals(Collections.singletonList("yuv YUV_NV21 864 32x18 0 4"), events.take());
        // The view gets the read-back I420 buffer, not the texture.
        assertTrue(view.getLastFrame().getBuffer() instanceof VideoFrame.I420Buffer);
        assertEquals(18, view.getLastFrame().getBuffer().getHeight());
    }

    @Test
    public void renderViewsAreInitedRegisteredAndReleased() {
        init();
        Activity activity = activity();
        QNSurfaceView surfaceView = new QNSurfaceView(activity);
        QNTextureView textureView = new QNTextureView(activity);
        QNCustomVideoTrack track = QNRTC.createCustomVideoTrack();
        track.play(surfaceView);
        track.play(textureView);
        // play() initializes each view it is given.
        assertTrue(surfaceView.mInitialized);
        assertTrue(textureView.mInitialized);
        // Registered in the order they were played.
        assertEquals(Arrays.asList(surfaceView, textureView), RtcCore.renderViews);

        track.pushVideoFrame(QNVideoFrame.createFromNV21(new byte[8 * 4 * 3 / 2], 8, 4, 0, 1L));
        assertEquals(8, surfaceView.getLastFrame().getBuffer().getWidth());
        assertEquals(4, textureView.getLastFrame().getBuffer().getHeight());

        // Deinit releases every registered view: each is marked uninitialized, its last frame
        // cleared and the registry emptied.
        QNRTC.deinit();
        assertFalse(surfaceView.mInitialized);
        assertNull(textureView.getLastFrame());
        assertTrue(RtcCore.renderViews.isEmpty());
    }

    @Test
    public void i420ToNv21InterleavesVuAfterTheYPlane() {
        JavaI420Buffer i420 = JavaI420Buffer.allocate(4, 2);
        // A 4x2 picture has 8 Y bytes and 2x1 chroma planes of 2 bytes each.
        i420.getDataY().put(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        i420.getDataU().put(new byte[]{10, 11});
        i420.getDataV().put(new byte[]{20, 21});
        I420ToNv21Converter converter = new I420ToNv21Converter();
        NV21Buffer nv21 = converter.toNv21(i420);
        // NV21 puts V before U in each pair: 20,10 then 21,11.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, nv21.getData());
        assertEquals(4, nv21.getWidth());
        // The caller's I420 buffer stays its own, and NV21 input is passed through.
        i420.release();
        // An NV21 input comes back as the same object, not a copy.
        assertTrue(converter.toNv21(nv21) == nv21);
    }

    @Test
    public void waterMarkMatricesPlaceTheMarkByPositionAndRotation() {
        QNVideoWaterMark mark = new QNVideoWaterMark(RuntimeEnvironment.getApplication());
        // A 128x72 mark whose top-left corner sits at 25% across and 50% down the frame.
        mark.setSize(128, 72);
        mark.setRelativePosition(0.25f, 0.5f);
        WaterMarkProcessor processor = new WaterMarkProcessor();
        processor.setWatermark(mark);
        // Upright: a 128x72 box of the 1280x720 frame, its top-left corner at (0.25, 0.5) of it.
        Matrix upright = processor.createVertexMatrix(1280, 720, 0, false, false);
        // In clip space x spans from -1 + 2 * 0.25 = -0.5 to -0.5 + 2 * 128/1280 = -0.3; the top
        // edge at half height is y = 0 and the bottom is 0 - 2 * 72/720 = -0.2.
        assertMaps(upright, -1, -1, -0.5f, -0.2f);
        assertMaps(upright, 1, 1, -0.3f, 0f);
        // Turned 90 degrees, the unturned buffer holds the box sideways, the X position moving it
        // along y and the Y position along x.
        Matrix sideways = processor.createVertexMatrix(720, 1280, 90, false, false);
        // The 72-pixel side now runs along x over 1280, giving 0 to 0.1125, and the 128-pixel side
        // along y over 720, from -0.5 to about -0.144.
        assertMaps(sideways, -1, -1, 0f, -0.5f);
        assertMaps(sideways, 1, 1, 72 * 2 / 1280f, -0.5f + 128 * 2 / 720f);
        // The bitmap's rows run top-down, so t is flipped; at 90 degrees s and t also swap.
        assertMaps(processor.createTextureMatrix(0, false, false), 0.25f, 0.1f, 0.25f, 0.9f);
        // At 90 degrees (0.25, 0.1) maps to (0.1, 0.25).
        assertMaps(processor.createTextureMatrix(90, false, false), 0.25f, 0.1f, 0.1f, 0.25f);
        // With the last flag set, s is mirrored too: 0.25 becomes 0.75.
        assertMaps(processor.createTextureMatrix(0, false, true), 0.25f, 0.1f, 0.75f, 0.9f);
    }

    private static void assertMaps(Matrix matrix, float x, float y, float expectedX, float expectedY) {
        float[] point = {x, y};
        // mapPoints overwrites the array in place.
        matrix.mapPoints(point);
        assertEquals(expectedX, point[0], 1e-5f);
        assertEquals(expectedY, point[1], 1e-5f);
    }

    @Test
    public void waterMarkIsFittedIntoTheFrame() {
        QNVideoWaterMark wide = new QNVideoWaterMark(RuntimeEnvironment.getApplication());
        // 800x200 into 640x480 scales by 640/800 = 0.8, giving 640x160.
        wide.setResourceBitmap(Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888));
        Bitmap fitted = wide.getWatermarkBitmap(640, 480);
        assertEquals(640, fitted.getWidth());
        assertEquals(160, fitted.getHeight());
        // The fitted size is kept, and fitted again into a smaller frame.
        assertEquals(80, wide.getWatermarkBitmap(320, 240).getHeight());
        // The mark's own width reports the last fitted size: 800 * 320/800 = 320 wide, 80 high.
        assertEquals(320, wide.getWidth());
        // A larger frame again takes the source's own size, and a new source is fitted from its own.
        assertEquals(800, wide.getWatermarkBitmap(1280, 720).getWidth());
        // The new 300x600 source is fitted from its own size: 480/600 = 0.8 gives 240x480.
        wide.setResourceBitmap(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888));
        assertEquals(240, wide.getWatermarkBitmap(640, 480).getWidth());

        QNVideoWaterMark tall = new QNVideoWaterMark(RuntimeEnvironment.getApplication());
        tall.setResourceBitmap(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888));
        assertEquals(240, tall.getWatermarkBitmap(640, 480).getWidth());
        // Height is the limit here: 600 scaled to 480 makes the width 240.
        assertEquals(480, tall.getHeight());

        QNVideoWaterMark small = new QNVideoWaterMark(RuntimeEnvironment.getApplication());
        small.setResourceBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        // A mark that already fits keeps its own size.
        assertEquals(100, small.getWatermarkBitmap(640, 480).getWidth());
    }

    @Test
    public void imageReplacerSendsNothingBeforeTheFrameSizeIsKnown() {
        List<String> seen = new ArrayList<>();
        // The replacer ticks on the main looper through this handler.
        VideoTrackImageReplacer replacer = new VideoTrackImageReplacer(new Handler(Looper.getMainLooper()));
        replacer.setReplaceImageObserver(new VideoTrackImageReplacer.ReplaceObserver() {
            @Override
            public void onReady() {
                seen.add("ready");
            }

            @Override
            public void onFrame(VideoFrame frame) {
                seen.add(frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight() + " "
                        + frame.getRotation() + " " + frame.getTimestampNs() / 1_000_000);
            }

            @Override
            public void onError(int code, String message) {
                seen.add("error " + code);
            }
        });
        replacer.setReplaceImage(new QNImage(RuntimeEnvironment.getApplication())
                .setResourceBitmap(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Three hundred milliseconds of ticks send nothing, since no frame size is known yet.
        assertTrue(seen.isEmpty());
        // It keeps ticking (every 100 ms by default), so the next tick sends the image.
        replacer.updateFrameInfo(new VideoFrame(JavaI420Buffer.allocate(640, 480), 90, 1_000_000_000L));
        // The size comes from the 640x480 frame at rotation 90, so the image goes out upright as
        // 480x640 at rotation 0, stamped 1000 + 100 = 1100 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("ready", "480x640 0 1100"), seen);
    }
}
