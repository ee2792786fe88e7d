// Stand-in for the native engine's client calls behind QNRTCClient.
package nativeengine;

import com.qiniu.droid.rtc.QNClientRole;
import com.qiniu.droid.rtc.QNClientRoleResultCallback;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNPublishResultCallback;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteUser;
import com.qiniu.droid.rtc.QNTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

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
}
