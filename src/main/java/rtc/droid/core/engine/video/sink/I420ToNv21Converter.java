package rtc.droid.core.engine.video.sink;

import java.nio.ByteBuffer;

import org.britevel.NV21Buffer;
import org.britevel.VideoFrame;
import org.britevel.YuvHelper;

/**
 * Converts frames to NV21, reusing its buffers across calls so steady-size video allocates nothing
 * new per frame.
 */
public class I420ToNv21Converter {
    public ByteBuffer nv21Buffer;
    public byte[] nv21Bytes;
    public ByteBuffer i420Buffer;

    public static void i420ToNv21(byte[] i420Data, byte[] nv21Bytes, int width, int height) {
        if (nv21Bytes == null) {
            nv21Bytes = new byte[i420Data.length];
        }

        // Y plane is width*height bytes, each chroma plane a quarter of that; for 640x480, Y is
        // 307200, U spans 307200..383999 and V starts at 384000.
        int size = width * height;
        int pos = size;
        int limit = size + size / 4;
        System.arraycopy(i420Data, 0, nv21Bytes, 0, pos);
        int i = pos;
        int j = limit;
        int k = pos;

        // after the Y plane, NV21 interleaves V and U samples
        for (; i < limit; k += 2) {
            nv21Bytes[k] = i420Data[j];
            nv21Bytes[k + 1] = i420Data[i];
            ++i;
            ++j;
        }

    }

    public NV21Buffer toNv21(VideoFrame.Buffer buffer) {
        if (buffer instanceof NV21Buffer) {
            return (NV21Buffer) buffer;
        } else {
            boolean ownsI420 = false;
            VideoFrame.I420Buffer i420;
            if (buffer instanceof VideoFrame.I420Buffer) {
                i420 = (VideoFrame.I420Buffer) buffer;
            } else {
                // Only a buffer made here by toI420() is owned by this method and released; a
                // passed-in I420Buffer stays the caller's.
                i420 = buffer.toI420();
                ownsI420 = true;
            }

            // Full I420/NV21 frame size, e.g. 640x480 gives 460800 bytes.
            int frameSize = buffer.getWidth() * buffer.getHeight() * 3 / 2;
            if (this.i420Buffer == null || this.i420Buffer.capacity() <= frameSize) {
                this.i420Buffer = ByteBuffer.allocateDirect(frameSize);
            }

            // Rotation 0 copies the strided planes into one contiguous I420 layout in i420Buffer,
            // which is the source for the interleave below.
            YuvHelper.I420Rotate(i420.getDataY(), i420.getStrideY(),i420.getDataU(), i420.getStrideU(), i420.getDataV(), i420.getStrideV(), this.i420Buffer, i420.getWidth(), i420.getHeight(), 0);
            if (ownsI420) {
                i420.release();
            }

            this.i420Buffer.rewind();
            // i420Buffer stays direct, as the native I420Rotate writes to it; its bytes are read
            // out with get(), since not every VM gives a direct buffer a backing array.
            byte[] i420Data = new byte[frameSize];
            this.i420Buffer.get(i420Data);

            if (this.nv21Buffer == null || this.nv21Buffer.capacity() <= frameSize) {
                // Only Java code touches this one, so a heap buffer, whose array() always works.
                this.nv21Buffer = ByteBuffer.allocate(frameSize);
            }

            i420ToNv21(i420Data, this.nv21Buffer.array(), buffer.getWidth(), buffer.getHeight());
            this.nv21Buffer.rewind();
            // The returned NV21Buffer wraps this shared array, so the next call overwrites its
            // data.
            if (this.nv21Bytes == null || this.nv21Bytes.length != frameSize) {
                this.nv21Bytes = new byte[frameSize];
            }

            this.nv21Buffer.position(0);
            this.nv21Buffer.limit(this.nv21Bytes.length);
            this.nv21Buffer.get(this.nv21Bytes);
            return new NV21Buffer(this.nv21Bytes, buffer.getWidth(), buffer.getHeight(), null);
        }
    }
}
