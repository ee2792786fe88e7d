// Stand-in for the native engine's track object: the state behind a TrackImpl handle.
package nativeengine;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNTrackInfoChangedListener;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;
import com.qiniu.droid.rtc.track.TrackImpl;

import java.util.ArrayList;
import java.util.List;

public class NativeTrack {
    private static int localCount;

    public final long handle;
    public final String localId;
    public final boolean video;
    public String trackId;
    public String userId;
    public String tag;
    public boolean muted;
    public double volume = 1.0;
    public Object config;
    /** A video track sent in three profiles, each lower one half the width and height of the one above. */
    public boolean multiProfile;
    /** For a local track: since when it is published, and what it sent since. */
    public long publishedAtMs;
    public long bytesSent;
    public long framesSent;
    /** For a remote track: whether this client subscribed to it, since when, and what arrived since. */
    public boolean subscribed;
    public long subscribedAtMs;
    public long bytesReceived;
    public long framesReceived;
    /** For a remote video track: the profile this client receives. */
    public QNTrackProfile profile = QNTrackProfile.HIGH;
    public QNTrackInfoChangedListener infoListener;
    public QNAudioFrameListener audioFrameListener;
    public float volumeLevel;
    /** For a remote video track: the track object that decoded frames go to. */
    public RemoteVideoTrackImpl playTarget;
    public TrackImpl impl;
    /** Views and sinks the track plays to. */
    public final List<Object> sinks = new ArrayList<>();

    public NativeTrack(boolean video, String tag, Object config) {
        this.video = video;
        this.tag = tag == null ? "" : tag;
        this.config = config;
        synchronized (NativeTrack.class) {
            localId = (video ? "video-" : "audio-") + (++localCount);
        }
        trackId = "";
        userId = "";
        handle = Engine.put(this);
    }

    public static NativeTrack of(long handle) {
        return Engine.get(handle);
    }

    /** Called when a client publishes this track; media tracks start their device here. */
    protected void onPublished() {
    }

    protected void onUnpublished() {
    }

    public void destroy() {
        Engine.remove(handle);
    }
}
