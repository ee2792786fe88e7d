/*
 * Acts as a video sink that takes texture frames and draws each one into an offscreen RGBA
 * framebuffer. If a beauty filter exists, the frame goes through that filter; otherwise it is
 * copied as is. A watermark is then drawn on top when one is valid, and the incoming texture
 * buffer is retargeted to the result. Frames without a texture buffer, and all frames after
 * dispose, pass through unchanged. Beauty settings reach the frame thread through a volatile flag,
 * and the cached frame size decides when GL storage is resized.
 */
package app.rtc.manager;

import app.beauty.BeautyProcessor;
import rtc.droid.util.FeatureConfig;
import rtc.droid.util.DeviceUtils;
import rtc.droid.core.engine.watermark.WaterMarkProcessor;
import rtc.droid.util.RtcLogger;

import android.content.Context;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import org.britevel.GlRectDrawer;
import org.britevel.GlTextureFrameBuffer;
import org.britevel.TextureBufferImpl;
import org.britevel.VideoFrame;
import org.britevel.VideoFrameDrawer;
import org.britevel.VideoSink;
import org.britevel.YuvConverter;

public class BeautyVideoProcessor implements VideoSink {

    private static final String RTC_VIDEO_PROCESSOR = "RTCVideoProcessor";

    public final Context context;
    public final WaterMarkProcessor watermarkRenderer;

    public final VideoFrameDrawer frameDrawer;
    public final GlRectDrawer rectDrawer;
    public final YuvConverter yuvConverter;
    /**
     * Offscreen render target; its texture id replaces the input texture on every processed frame.
     */
    public final GlTextureFrameBuffer frameBuffer;

    /**
     * Set only by dispose and never cleared, so onFrame stays a no-op from then on.
     */
    public boolean disposed;

    /**
     * Raised by setBeautySetting and cleared in processTexture, so the new values are applied on
     * the GL thread at the next frame.
     */
    public volatile boolean settingChanged;

    /**
     * Size the framebuffer was last allocated for; a new frame size triggers reallocation.
     */
    public int frameWidth;
    public int frameHeight;

    public QNBeautySetting beautySetting;

    /**
     * Null unless init found beauty available; null selects the plain copy path in processTexture.
     */
    public BeautyProcessor beautyFilter;

    public BeautyVideoProcessor(Context context) {
        disposed = false;
        settingChanged = false;
        this.context = context;
        frameBuffer = new GlTextureFrameBuffer(GLES20.GL_RGBA);
        watermarkRenderer = new WaterMarkProcessor();
        frameDrawer = new VideoFrameDrawer();
        rectDrawer = new GlRectDrawer();
        yuvConverter = new YuvConverter();
    }

    public void setWaterMark(QNVideoWaterMark watermark) {
        watermarkRenderer.setWatermark(watermark);
    }

    public void setBeautySetting(QNBeautySetting setting) {
        RtcLogger.debug(RTC_VIDEO_PROCESSOR, "setBeautySetting()");
        this.beautySetting = setting;
        // The setting is only applied when a frame arrives and beautyFilter is non-null; without a
        // filter the flag simply stays raised.
        settingChanged = true;
    }


    public void init() {
        if (FeatureConfig.checkBeautyAvailable(true)) {
            RtcLogger.info(RTC_VIDEO_PROCESSOR, "using the built-in fb");
            beautyFilter = new BeautyProcessor();
        }

        if (beautyFilter != null) {
            beautyFilter.release();
            beautyFilter.createSurface(context.getApplicationContext(), DeviceUtils.getGlEsVersion(context), 0);
            beautyFilter.setPortraitDisplay(!DeviceUtils.isLandscape(context));
            // Reads and discards one pending GL error raised during filter setup.
            GLES20.glGetError();
        }
        watermarkRenderer.setSettingsChanged(true);
    }

    public void release() {
        if (beautyFilter != null) {
            beautyFilter.release();
            GLES20.glGetError();
        }
        frameBuffer.release();
        watermarkRenderer.release();
        yuvConverter.release();
        rectDrawer.release();
        frameDrawer.release();
        // Zeroing the size makes the next frame of any nonzero size call setSize again on the
        // released framebuffer.
        frameWidth = 0;
        frameHeight = 0;
    }


    /**
     * Only raises the flag; GL resources stay allocated until release is called. Repeat calls just
     * log.
     */
    public void dispose() {
        RtcLogger.debug(RTC_VIDEO_PROCESSOR, "dispose()");
        if (disposed) {
            return;
        }

        disposed = true;
    }


    @Override
    public void onFrame(final VideoFrame inputFrame) {
        if (disposed) {
            return;
        }

        VideoFrame.Buffer buffer = inputFrame.getBuffer();
        // Any other buffer type is forwarded untouched.
        if (!(buffer instanceof VideoFrame.TextureBuffer)) {
            return;
        }

        processTexture(inputFrame);
    }

    @WorkerThread
    public final void processTexture(VideoFrame inputFrame) {

        VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) inputFrame.getBuffer();
        int width = textureBuffer.getWidth();
        int height = textureBuffer.getHeight();
        int oesTextureId = textureBuffer.getTextureId();

        if (beautyFilter != null) {
            // The flag is cleared before applying, so a setting stored during this apply raises it
            // again and is picked up on the next frame.
            if (settingChanged) {
                settingChanged = false;
                applyBeautySetting(beautySetting);
            }

            // For example, a 1280x720 stream that switches to 640x480 resizes the framebuffer and
            // filter surface once; later frames of the same size skip this.
            if (frameWidth != width || frameHeight != height) {
                frameWidth = width;
                frameHeight = height;
                frameBuffer.setSize(frameWidth, frameHeight);
                beautyFilter.resizeSurface(context.getApplicationContext(), frameWidth, frameHeight);
                RtcLogger.debug(RTC_VIDEO_PROCESSOR, "texture for beauty " + frameBuffer.getTextureId());
            }

            int frameTextureId = frameBuffer.getTextureId();
            // Zero means GL has no texture allocated, so the frame is left as it came in.
            if (frameTextureId == 0) {
                return;
            }

            // Bound so the watermark draw lands in the offscreen texture.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.getFrameBufferId());

            beautyFilter.processTexture(oesTextureId, width, height, frameTextureId);

            if (watermarkRenderer.isWatermarkValid()) {
                watermarkRenderer.drawWatermark(inputFrame.getRotatedWidth(), inputFrame.getRotatedHeight(),
                        inputFrame.getRotation(), textureBuffer.getTransformMatrix());
            }

            // Flushed so the commands are submitted before downstream code samples the texture.
            GLES20.glFlush();

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glGetError();

            // The output is a regular 2D texture rather than OES, so the type must change with the
            // id; the transform matrix is left as it was.
            textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
            textureBuffer.setTextureId(frameTextureId);
            return;
        }

        // Plain path: without a filter only the framebuffer needs resizing.
        if (frameWidth != width || frameHeight != height) {
            frameWidth = width;
            frameHeight = height;
            frameBuffer.setSize(frameWidth, frameHeight);
        }

        int frameTextureId = frameBuffer.getTextureId();
        if (frameTextureId == 0) {
            return;
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.getFrameBufferId());

        // Wraps the input OES texture with an identity matrix at the cached size, so drawFrame
        // copies it without any transform.
        TextureBufferImpl buffer = new TextureBufferImpl(frameWidth, frameHeight, VideoFrame.TextureBuffer.Type.OES, textureBuffer.getTextureId(), new Matrix(), new Handler(Looper.myLooper()), yuvConverter, null);
        // Rotation 0 keeps the copy unrotated; the real rotation is passed only to the watermark.
        VideoFrame newFrame = new VideoFrame(buffer, 0, inputFrame.getTimestampNs());
        //绘制
        frameDrawer.drawFrame(newFrame, rectDrawer);

        if (watermarkRenderer.isWatermarkValid()) {
            watermarkRenderer.drawWatermark(inputFrame.getRotatedWidth(), inputFrame.getRotatedHeight(),
                    inputFrame.getRotation(), textureBuffer.getTransformMatrix());
        }
        GLES20.glFlush();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glGetError();

        textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
        textureBuffer.setTextureId(frameTextureId);
    }

    /**
     * For example, whiten 1.6 is clamped to 1.0 and then halved to 0.5, and smooth 0 becomes 0.01.
     * Redden is passed through unclamped. A null or disabled setting sends zeros for all three
     * values.
     */
    public final void applyBeautySetting(QNBeautySetting setting) {
        float whiten = 0;
        float redden = 0.0f;
        float smooth = 0.0f;
        if (setting != null && setting.isEnabled()) {
            whiten = setting.getWhiten();
            if (whiten > 1.0f) {
                whiten = 1.0f;
            }
            whiten = whiten / 2.0f;
            redden = setting.getRedden();
            smooth = setting.getSmoothLevel();
            if (smooth < 0.01f) {
                smooth = 0.01f;
            }
        }
        beautyFilter.setWhiten(whiten);
        beautyFilter.setRedden(redden);
        beautyFilter.setBeautify(smooth);
    }

}
