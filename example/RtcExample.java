/*
 * Drives the library through one complete session inside a single Robolectric test, printing each
 * step with an "[example]" prefix. Callbacks run only when the main looper is idled, so each call
 * whose outcome arrives by callback is followed by deliverEvents, and the listener's lines appear
 * only then. The listener and the test body share bobTracks: onUserPublished fills it and the
 * later subscribe reads it, so bob's publish events must be delivered first.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioVolumeInfo;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNPublishResultCallback;
import com.qiniu.droid.rtc.QNRTC;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;

import nativeengine.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/**
 * What an app does with the library: start it, join a room, publish the microphone and the
 * camera, meet a second device in the same room, subscribe to it, exchange messages, leave.
 * The second device is played through the room stand-in's own API, as another phone would be.
 * Run with: mvn -q test -Dtest=RtcExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RtcExample {
    private static final String ROOM = "demo-room";

    /**
     * Starts empty rather than null, so subscribe gets a list even if no publish event was
     * delivered; onUserPublished replaces it.
     */
    private List<QNRemoteTrack> bobTracks = Collections.emptyList();

    private static void step(String what) {
        System.out.println("[example] " + what);
    }

    /** Lets the main thread deliver the events the library posted to it. */
    private static void deliverEvents() {
        // Robolectric queues tasks on the main looper instead of running them at once; idle runs
        // every task due now, and that is when the listener callbacks print.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();

        // The third argument prints each audio route change; the deliverEvents call right after
        // lets any change posted during init reach it.
        QNRTC.init(context, new QNRTCSetting(), device -> step("audio route is now " + device));
        step("QNRTC.init done");
        deliverEvents();

        QNRTCClient client = QNRTC.createClient(new QNClientEventListener() {
            @Override
            public void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo info) {
                // info may be null; then only the state prints, otherwise its reason and error
                // code follow in parentheses.
                step("connection state: " + state + (info == null ? ""
                        : " (" + info.getReason() + ", code " + info.getErrorCode() + ")"));
            }

            @Override
            public void onUserJoined(String remoteUserID, String userData) {
                step("user joined: " + remoteUserID + ", user data " + userData);
            }

            @Override
            public void onUserReconnecting(String remoteUserID) {
            }

            @Override
            public void onUserReconnected(String remoteUserID) {
            }

            @Override
            public void onUserLeft(String remoteUserID) {
                step("user left: " + remoteUserID);
            }

            @Override
            public void onUserPublished(String remoteUserID, List<QNRemoteTrack> trackList) {
                // Keeps only the latest list, so if bob published twice the subscribe below would
                // get just the second batch.
                bobTracks = trackList;
                step("user " + remoteUserID + " published " + trackList);
            }

            @Override
            public void onUserUnpublished(String remoteUserID, List<QNRemoteTrack> trackList) {
                step("user " + remoteUserID + " unpublished " + trackList);
            }

            @Override
            public void onSubscribed(String remoteUserID, List<QNRemoteAudioTrack> audio, List<QNRemoteVideoTrack> video) {
                step("subscribed to " + remoteUserID + ": " + audio.size() + " audio, " + video.size() + " video");
            }

            @Override
            public void onMessageReceived(QNCustomMessage message) {
                step("message from " + message.getUserID() + ": \"" + message.getContent() + "\"");
            }

            @Override
            public void onMediaRelayStateChanged(String relayRoom, QNMediaRelayState state) {
            }

            @Override
            public void onUserVolumeIndication(List<QNAudioVolumeInfo> list) {
            }
        });
        step("createClient -> " + (client != null ? "a client" : "null"));
        // The second call's result is only printed and never kept, so a null listener is enough
        // here.
        step("createClient again while one exists -> " + QNRTC.createClient(null) + " (only one client at a time)");

        client.setAutoSubscribe(false);
        // The second argument is this user's data string, the same kind bob passes as the third
        // argument of remoteJoin and onUserJoined prints.
        client.join(Room.token(ROOM, "alice"), "alice's phone");
        deliverEvents();

        QNMicrophoneAudioTrack microphone = QNRTC.createMicrophoneAudioTrack();
        QNCameraVideoTrack camera = QNRTC.createCameraVideoTrack();
        step("created tracks: microphone and camera");
        // The callback comes first and the tracks follow; onPublished reads client from the
        // enclosing method, so that variable must not be reassigned after creation.
        client.publish(new QNPublishResultCallback() {
            @Override
            public void onPublished() {
                step("publish -> onPublished; published tracks " + client.getPublishedTracks());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                step("publish -> error " + errorCode + ": " + errorMessage);
            }
        }, microphone, camera);
        deliverEvents();
        step("the room sees alice's tracks " + Room.publishedTrackIds(ROOM, "alice"));

        step("second device: bob joins and publishes audio and video");
        Room.remoteJoin(ROOM, "bob", "bob's tablet");
        // The returned ids are kept for remoteUnpublish at the end; the two true flags are bob's
        // audio and video.
        List<String> bobTrackIds = Room.remotePublish(ROOM, "bob", "bob-camera", true, true);
        // Delivers bob's join and publish events; the publish event fills bobTracks, which the
        // subscribe call needs.
        deliverEvents();
        step("remote users: " + client.getRemoteUsers());

        client.subscribe(bobTracks);
        deliverEvents();

        client.sendMessage(Collections.singletonList("bob"), null, "hi bob");
        // bob's inbox is read right after sending, with no deliverEvents in between; get(0) throws
        // if bob has no message.
        step("bob received: \"" + Room.remoteMessages(ROOM, "bob").get(0).getContent() + "\" from "
                + Room.remoteMessages(ROOM, "bob").get(0).getUserID());
        Room.remoteSendMessage(ROOM, "bob", null, "hello alice");
        deliverEvents();

        step("second device: bob unpublishes his tracks");
        Room.remoteUnpublish(ROOM, "bob", bobTrackIds);
        deliverEvents();
        Room.remoteLeave(ROOM, "bob");
        deliverEvents();
        // alice leaves after bob is gone and before deinit, so her leave events are delivered
        // while the library is still set up.
        client.leave();
        deliverEvents();
        QNRTC.deinit();
        step("QNRTC.deinit done; createClient now -> " + QNRTC.createClient(null));
    }
}
