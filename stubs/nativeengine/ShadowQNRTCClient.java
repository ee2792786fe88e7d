// Stand-in for the native engine's client calls behind QNRTCClient.
package nativeengine;

import com.qiniu.droid.rtc.QNClientRole;
import com.qiniu.droid.rtc.QNClientRoleResultCallback;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNDirectLiveStreamingConfig;
import com.qiniu.droid.rtc.QNLiveStreamingListener;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNMediaRelayConfiguration;
import com.qiniu.droid.rtc.QNMediaRelayResultCallback;
import com.qiniu.droid.rtc.QNNetworkQualityListener;
import com.qiniu.droid.rtc.QNPublishResultCallback;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteUser;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.QNTranscodingLiveStreamingConfig;
import com.qiniu.droid.rtc.QNTranscodingLiveStreamingTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;

@Implements(QNRTCClient.class)
public class ShadowQNRTCClient {
    @Implementation
    protected static void nativeSetAutoSubscribe(long nativeClient, boolean enable) {
        NativeClient.of(nativeClient).autoSubscribe = enable;
    }

    @Implementation
    protected static void nativeSetClientRole(long nativeClient, QNClientRole role, QNClientRoleResultCallback callback) {
        NativeClient.of(nativeClient).setClientRole(role, callback);
    }

    @Implementation
    protected static void nativeJoin(long nativeClient, String roomToken, String userData) {
        NativeClient.of(nativeClient).join(roomToken, userData);
    }

    @Implementation
    protected static void nativeLeave(long nativeClient) {
        NativeClient.of(nativeClient).leave();
    }

    @Implementation
    protected static void nativePublish(long nativeClient, List<QNLocalTrack> tracks, QNPublishResultCallback callback) {
        NativeClient.of(nativeClient).publish(tracks, callback);
    }

    @Implementation
    protected static void nativeUnPublish(long nativeClient, List<QNLocalTrack> tracks) {
        NativeClient.of(nativeClient).unpublish(tracks);
    }

    @Implementation
    protected static void nativeSubscribe(long nativeClient, List<QNRemoteTrack> tracks) {
        NativeClient.of(nativeClient).subscribe(tracks, true);
    }

    @Implementation
    protected static void nativeUnSubscribe(long nativeClient, List<QNRemoteTrack> tracks) {
        NativeClient.of(nativeClient).subscribe(tracks, false);
    }

    @Implementation
    protected static void nativeSendMessage(long nativeClient, List<String> userIDList, String groupName, String content) {
        NativeClient.of(nativeClient).sendMessage(userIDList, content);
    }

    @Implementation
    protected static QNConnectionState nativeGetConnectionState(long nativeClient) {
        return NativeClient.of(nativeClient).state;
    }

    @Implementation
    protected static List<QNTrack> nativeGetPublishedTracks(long nativeClient) {
        return NativeClient.of(nativeClient).publishedTracks();
    }

    @Implementation
    protected static QNRemoteUser nativeGetRemoteUser(long nativeClient, String userID) {
        return NativeClient.of(nativeClient).peers.get(userID);
    }

    @Implementation
    protected static List<QNRemoteUser> nativeGetRemoteUsers(long nativeClient) {
        return NativeClient.of(nativeClient).remoteUsers();
    }

    @Implementation
    protected static void nativeDestroy(long nativeClient) {
        NativeClient.of(nativeClient).destroy();
    }

    @Implementation
    protected static long nativeSetLiveStreamingListener(long nativeClient, QNLiveStreamingListener listener) {
        NativeClient.of(nativeClient).liveListener = listener;
        return Engine.put(listener);
    }

    @Implementation
    protected static void nativeUnSetLiveStreamingListener(long nativeClient, long nativeListener) {
        NativeClient client = NativeClient.of(nativeClient);
        if (client.liveListener == Engine.get(nativeListener)) {
            client.liveListener = null;
        }
        Engine.remove(nativeListener);
    }

    @Implementation
    protected static void nativeStartDirectStreaming(long nativeClient, QNDirectLiveStreamingConfig config) {
        NativeClient.of(nativeClient).startLiveStreaming(config.getStreamID(), false);
    }

    @Implementation
    protected static void nativeStartTranscodingStreaming(long nativeClient, QNTranscodingLiveStreamingConfig config) {
        NativeClient.of(nativeClient).startLiveStreaming(config.getStreamID(), true);
    }

    @Implementation
    protected static void nativeStopDirectStreaming(long nativeClient, QNDirectLiveStreamingConfig config) {
        NativeClient.of(nativeClient).stopLiveStreaming(config.getStreamID(), false);
    }

    @Implementation
    protected static void nativeStopTranscodingStreaming(long nativeClient, QNTranscodingLiveStreamingConfig config) {
        NativeClient.of(nativeClient).stopLiveStreaming(config.getStreamID(), true);
    }

    @Implementation
    protected static void nativeSetTranscodingTracks(long nativeClient, String streamID,
                                                     List<QNTranscodingLiveStreamingTrack> transcodingTracks) {
        // The track list is not passed on here, while the SDK's call applies those tracks' layout
        // to the transcoded stream; removal below drops its list the same way.
        NativeClient.of(nativeClient).updateTranscodingTracks(streamID);
    }

    @Implementation
    protected static void nativeRemoveTranscodingTracks(long nativeClient, String streamID,
                                                        List<QNTranscodingLiveStreamingTrack> transcodingTracks) {
        NativeClient.of(nativeClient).updateTranscodingTracks(streamID);
    }

    @Implementation
    protected static long nativeSetNetworkQualityListener(long nativeClient, QNNetworkQualityListener listener) {
        NativeClient.of(nativeClient).setNetworkQualityListener(listener);
        return Engine.put(listener);
    }

    @Implementation
    protected static void nativeUnSetNetworkQualityListener(long nativeClient, long nativeNetworkQualityListener) {
        NativeClient client = NativeClient.of(nativeClient);
        if (client.qualityListener == Engine.get(nativeNetworkQualityListener)) {
            client.setNetworkQualityListener(null);
        }
        Engine.remove(nativeNetworkQualityListener);
    }

    @Implementation
    protected static Map nativeGetUserNetworkQuality(long nativeClient) {
        return NativeClient.of(nativeClient).userNetworkQuality();
    }

    @Implementation
    protected static Map nativeGetRemoteVideoTrackStats(long nativeClient) {
        return NativeClient.of(nativeClient).remoteStats(true);
    }

    @Implementation
    protected static Map nativeGetRemoteAudioTrackStats(long nativeClient) {
        return NativeClient.of(nativeClient).remoteStats(false);
    }

    @Implementation
    protected static Map nativeGetLocalVideoTrackStats(long nativeClient) {
        return NativeClient.of(nativeClient).localVideoStats();
    }

    @Implementation
    protected static Map nativeGetLocalAudioTrackStats(long nativeClient) {
        return NativeClient.of(nativeClient).localAudioStats();
    }

    @Implementation
    protected static void nativeStartMediaRelay(long nativeClient, QNMediaRelayConfiguration configuration,
                                                QNMediaRelayResultCallback callback) {
        NativeClient.of(nativeClient).relay(configuration, callback, false);
    }

    @Implementation
    protected static void nativeUpdateMediaRelay(long nativeClient, QNMediaRelayConfiguration configuration,
                                                 QNMediaRelayResultCallback callback) {
        NativeClient.of(nativeClient).relay(configuration, callback, true);
    }

    @Implementation
    protected static void nativeStopMediaRelay(long nativeClient, QNMediaRelayResultCallback callback) {
        NativeClient.of(nativeClient).stopRelay(callback);
    }

    @Implementation
    protected static void nativeEnableAudioVolumeIndication(long nativeClient, int interval) {
        NativeClient.of(nativeClient).enableAudioVolumeIndication(interval);
    }
}
