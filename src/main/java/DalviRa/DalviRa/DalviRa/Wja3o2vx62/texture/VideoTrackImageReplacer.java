/*
 * Replaces a video track's frames with a still image, driven by a self-reposting runnable on the
 * supplied Handler. The runnable uploads the image into a GL texture once, then emits a
 * texture-backed VideoFrame to the observer every interval. Frame size and starting timestamp come
 * from updateFrameInfo, and nothing is produced until both width and height are positive.
 * setReplaceImage and setReplaceImageObserver post their changes onto the handler, so those fields
 * change on the same thread the runnable reads them from. The GL work in uploadTexture and in the
 * texture buffer needs a current GL context on that handler's thread.
 */
package DalviRa.DalviRa.DalviRa.Wja3o2vx62.texture;

import rtc.droid.util.DeviceUtils;
import rtc.droid.util.RtcLogger;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import java.nio.ByteBuffer;

import org.britevel.GlUtil;
import org.britevel.TextureBufferImpl;
import org.britevel.VideoFrame;
import org.britevel.YuvConverter;

public class VideoTrackImageReplacer {
    public FrameInfo frameInfo = new FrameInfo();
    public QNImage image;
    public Handler handler;
    /**
     * Cleared by setReplaceImage, so the next run uploads the new image into the texture before
     * sending frames.
     */
    public boolean imageUploaded;
    /**
     * Defaults to 100,000,000 ns, which is 100 ms between frames or 10 frames per second.
     */
    public long frameIntervalNs = 100000000;
    /**
     * Zero means no texture exists yet; uploadTexture creates it lazily and release deletes it.
     */
    public int textureId;
    /**
     * Reused for every frame and rebuilt only when it is null or the frame size has changed.
     */
    public VideoFrame.TextureBuffer textureBuffer;
    public YuvConverter yuvConverter = new YuvConverter();
    public FrameUpdater frameUpdater = new FrameUpdater();
    public ReplaceObserver observer;

    /**
     * onReady fires after each successful upload, onError when an upload fails, and onFrame once
     * per tick after that.
     */
    public interface ReplaceObserver {
        void onReady();

        void onFrame(VideoFrame videoFrame);

        void onError(int code, String message);
    }

    public VideoTrackImageReplacer(Handler handler) {
        this.handler = handler;
    }

    /**
     * 设置视频帧率
     */
    public void setFrameRate(int frameRate) {
        if (frameRate > 0) {
            // Integer division truncates, so 30 fps gives 1000 / 30 = 33 ms, stored as 33,000,000
            // ns; zero or negative rates leave the interval unchanged.
            frameIntervalNs = (1000 / frameRate) * 1000000;
        }
    }

    /**
     * Shared between updateFrameInfo and the runnable; dirty marks that the size differs from the
     * one the buffer was built for.
     */
    private class FrameInfo {
        public long timestampNs;
        public int width;
        public int height;
        public boolean dirty;
    }

    private class FrameUpdater implements Runnable {
        @Override
        public void run() {
            // Without a known size the image cannot be scaled, so this tick only reschedules
            // itself.
            if (frameInfo.width > 0 && frameInfo.height > 0) {
                // 1、如果上传的图片为空则先上传图片
                if (!imageUploaded) {
                    // The upload scales the bitmap to the current frame size, which is why it
                    // waits for a positive width and height.
                    boolean uploadResult = uploadTexture();
                    if (!uploadResult) {
                        String errMsg = "Image parser failed";
                        RtcLogger.error("VideoTrackImageReplacer", errMsg);
                        QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_IMAGE_PARSER_FAILED, errMsg));
                        if (observer != null) {
                            observer.onError(QNErrorCode.ERROR_IMAGE_PARSER_FAILED, errMsg);
                        }
                        // Returning here skips the repost below, so the loop stops until
                        // setReplaceImage starts it again.
                        return;
                    }
                    if (observer != null) {
                        observer.onReady();
                    }
                    imageUploaded = true;
                }
                // 2、组装图片然后分发到发送端
                if (observer != null && image != null) {
                    // 分配新的textureBuffer
                    if (textureBuffer == null || frameInfo.dirty) {
                        RtcLogger.info("VideoTrackImageReplacer", "texture buffer resolution " + frameInfo.width + "x" + frameInfo.height);
                        // dirty is cleared only here, when an older buffer is released before a
                        // new one replaces it.
                        if (textureBuffer != null) {
                            textureBuffer.release();
                            frameInfo.dirty = false;
                        }
                        // Wraps the uploaded texture as RGB with the vertical flip matrix, using a
                        // Handler on this thread's looper.
                        textureBuffer = new TextureBufferImpl(frameInfo.width, frameInfo.height,
                                VideoFrame.TextureBuffer.Type.RGB, textureId, createFlipMatrix(), new Handler(Looper.myLooper()),
                                yuvConverter, null);
                    }
                    // Advances one interval per frame from the last timestamp set by
                    // updateFrameInfo; from 5,000,000,000 ns at 100 ms this gives 5,100,000,000,
                    // then 5,200,000,000 and so on.
                    frameInfo.timestampNs += frameIntervalNs;
                    observer.onFrame(new VideoFrame(textureBuffer, 0, frameInfo.timestampNs));
                }
            }
            // Converts the interval from nanoseconds to the milliseconds postDelayed expects, for
            // example 100,000,000 ns to 100 ms.
            handler.postDelayed(this, frameIntervalNs / 1000000);
        }
    }

    /**
     * 原纹理内容上下左右为
     *    上
     * 左   右
     *    下
     * 采用OpenGL操作该纹理时
     *    下
     * 左   右
     *    上
     * 采用Android Bitmap操作该纹理时
     *    上
     * 左   右
     *    下
     * 因此针对X轴进行上下翻转，保持二者通用
     */
    public final Matrix createFlipMatrix() {
        // Pre-operations apply last-added first: a point moves by -0.5, has y negated, then moves
        // back by 0.5, so y becomes 1 - y and x is unchanged; y = 0.2 goes to -0.3, then 0.3, then
        // 0.8.
        Matrix matrix = new Matrix();
        matrix.preTranslate(0.5f, 0.5f);
        matrix.preScale(1f, -1f);
        matrix.preTranslate(-0.5f, -0.5f);
        return matrix;
    }

    /**
     * Runs on the caller's thread, not through the handler; it copies the timestamp and the
     * rotated size, marking dirty on any size change.
     */
    public void updateFrameInfo(VideoFrame videoFrame) {
        frameInfo.timestampNs = videoFrame.getTimestampNs();
        if (frameInfo.width != videoFrame.getRotatedWidth() || frameInfo.height != videoFrame.getRotatedHeight()) {
            frameInfo.dirty = true;
        }
        frameInfo.width = videoFrame.getRotatedWidth();
        frameInfo.height = videoFrame.getRotatedHeight();
    }

    public void setReplaceImageObserver(ReplaceObserver observer) {
        // Posted so the observer is swapped on the handler thread, in order with the runnable's
        // ticks.
        handler.post(() -> {
            RtcLogger.info("VideoTrackImageReplacer", "setReplaceImageObserver");
            this.observer = observer;
        });
    }

    public void setReplaceImage(final QNImage image) {
        handler.post(() -> {
            RtcLogger.info("VideoTrackImageReplacer", "setReplaceImage " + image);
            this.image = image;
            imageUploaded = false;
            // Removing the pending runnable first keeps at most one loop scheduled when the image
            // is replaced.
            handler.removeCallbacks(frameUpdater);
            // A null image leaves the loop stopped, which is how release halts frame production.
            if (this.image != null) {
                handler.postDelayed(frameUpdater, frameIntervalNs / 1000000);
            }
        });
    }

    /**
     * The stop from setReplaceImage(null) is only posted and runs later on the handler thread,
     * while the texture delete and converter release run at once on the calling thread.
     */
    public void release() {
        setReplaceImage(null);
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        yuvConverter.release();
        RtcLogger.info("VideoTrackImageReplacer", "release");
    }

    /**
     * 上传图片依赖GL
     */
    public final boolean uploadTexture() {
        // The texture is created once and reused when a new image is uploaded into it.
        if (textureId <= 0) {
            textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        }
        if (image == null) {
            RtcLogger.error("VideoTrackImageReplacer", "QNImage is null!");
            return false;
        }
        // The bitmap is requested at the current frame size, so the texture matches the frames
        // built around it.
        Bitmap bitmap = image.getImageBitmap(frameInfo.width, frameInfo.height);
        if (bitmap == null) {
            RtcLogger.error("VideoTrackImageReplacer", "Bitmap is null!");
            return false;
        }
        ByteBuffer byteBuffer = DeviceUtils.bitmapToBuffer(bitmap);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Uploaded as RGBA at the bitmap's own dimensions, replacing any earlier contents of the
        // texture.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
        // The pixels now live in the texture, so the bitmap is no longer needed.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        RtcLogger.info("VideoTrackImageReplacer", "texture " + textureId + " with resolution " + bitmap.getWidth() + "x" + bitmap.getHeight());
        // The result is whatever the GL error check after the upload reports.
        return rtc.droid.util.GlUtil.checkGlError("upload image");
    }
}
