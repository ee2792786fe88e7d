/*
 * Robolectric tests drive the RTC client through init, join, role change, publishing, subscribing,
 * messaging and deinit against a simulated room (Room) and media source (RemoteMedia), checking
 * what the client reports back. Each test gets a fresh Events listener that logs every client
 * event as a short string and asserts it arrived on the main looper, so tests compare slices of
 * that log by position. Posted work runs only when a test idles the main looper, the engine
 * handler's looper or a named HandlerThread's looper, which lets each test decide when callbacks
 * land. Each test uses its own room name, and tearDown deinitializes the SDK after every test so
 * the next init starts over.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.rtc.manager.RtcCore;

import com.qiniu.droid.qcrash.CrashHandler;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import nativeengine.RemoteMedia;
import nativeengine.Room;

import org.britevel.JavaI420Buffer;
import org.britevel.VideoFrame;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {

    /** Records the client events, as "name args", checking each arrives on the main thread. */
    static class Events implements QNClientEventListener {
        /**
         * Entries stay in arrival order and tests read them by index, so an extra or reordered
         * event shifts every later comparison.
         */
        final List<String> log = new ArrayList<>();
        /**
         * Replaced wholesale by each publish callback; starting empty means a read before any
         * callback yields an empty list rather than null.
         */
        List<QNRemoteTrack> published = new ArrayList<>();
        List<QNRemoteTrack> unpublished = new ArrayList<>();
        /**
         * Holds the info from the most recent state change only, overwritten even when that change
         * carries none.
         */
        QNConnectionDisconnectedInfo disconnectedInfo;
        QNCustomMessage message;

        private void add(String event) {
            // On a wrong thread this throws AssertionError before the event is logged, so a
            // misthreaded event also shows up as missing from the log.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            log.add(event);
        }

        @Override
        public void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo info) {
            disconnectedInfo = info;
            add("state " + state);
        }

        @Override
        public void onUserJoined(String remoteUserID, String userData) {
            add("joined " + remoteUserID + " " + userData);
        }

        @Override
        public void onUserReconnecting(String remoteUserID) {
            add("reconnecting " + remoteUserID);
        }

        @Override
        public void onUserReconnected(String remoteUserID) {
            add("reconnected " + remoteUserID);
        }

        @Override
        public void onUserLeft(String remoteUserID) {
            add("left " + remoteUserID);
        }

        @Override
        public void onUserPublished(String remoteUserID, List<QNRemoteTrack> trackList) {
            // Kept so a test can hand exactly the announced tracks to subscribe.
            published = trackList;
            add("published " + remoteUserID + " " + trackList.size());
        }

        @Override
        public void onUserUnpublished(String remoteUserID, List<QNRemoteTrack> trackList) {
            unpublished = trackList;
            add("unpublished " + remoteUserID + " " + trackList.size());
        }

        @Override
        public void onSubscribed(String remoteUserID, List<QNRemoteAudioTrack> audio, List<QNRemoteVideoTrack> video) {
            add("subscribed " + remoteUserID + " " + audio.size() + "+" + video.size());
        }

        @Override
        public void onMessageReceived(QNCustomMessage message) {
            this.message = message;
            add("message " + message.getUserID() + " " + message.getContent());
        }

        @Override
        public void onMediaRelayStateChanged(String relayRoom, QNMediaRelayState state) {
            add("relay " + relayRoom + " " + state);
        }

        /**
         * Volume indications are left out of the log so they cannot shift the indexed entries.
         */
        @Override
        public void onUserVolumeIndication(List<QNAudioVolumeInfo> list) {
        }
    }

    /**
     * Logs "published" or "error <code>"; tests compare against a one-element list, so an error or
     * a second callback fails them.
     */
    static class PublishResult implements QNPublishResultCallback {
        final List<String> log = new ArrayList<>();

        @Override
        public void onPublished() {
            log.add("published");
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            log.add("error " + errorCode);
        }
    }

    /**
     * JUnit builds a new test instance per test method, so each test starts with an empty log.
     */
    private final Events events = new Events();

    @After
    public void tearDown() {
        // Runs after every test, including ones that already called deinit, so no engine or client
        // survives into the next test.
        QNRTC.deinit();
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock; client
        // callbacks reach Events only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * After this returns the log already holds the two connection-state entries, which is why
     * joined tests read their own events from index 2.
     */
    private QNRTCClient joinedClient(String room, String user) {
        QNRTC.init(RuntimeEnvironment.getApplication(), new QNRTCSetting(), device -> { });
        QNRTCClient client = QNRTC.createClient(events);
        client.join(Room.token(room, user));
        idle();
        return client;
    }

    @Test
    public void initStartsTheEngineAndDeinitStopsIt() {
        // A null setting is accepted and still brings the engine up.
        QNRTC.init(RuntimeEnvironment.getApplication(), null, device -> { });
        assertTrue(RtcCore.initialized);
        assertNotNull(RtcCore.getEngine());
        // The native handle is nonzero while the engine runs and 0 after deinit.
        assertTrue(QNRTCNative.getEngineHandle() != 0);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        QNRTC.deinit();
        assertFalse(RtcCore.initialized);
        assertNull(RtcCore.getManager());
        assertNull(RtcCore.getHandler());
        assertEquals(0, QNRTCNative.getEngineHandle());
        // With the SDK deinitialized, createClient returns null instead of a client.
        assertNull(QNRTC.createClient(events));
    }

    @Test
    public void joinSetRoleAndLeaveReportOnTheMainThread() {
        QNRTC.init(RuntimeEnvironment.getApplication(), null, device -> { });
        QNRTCClient client = QNRTC.createClient(new QNRTCClientConfig(QNClientMode.LIVE, QNClientRole.AUDIENCE), events);
        client.join(Room.token("room-a", "alice"));
        idle();
        // While one client exists a second createClient returns null.
        assertNull("only one client at a time", QNRTC.createClient(new Events()));
        assertEquals(Arrays.asList("state CONNECTING", "state CONNECTED"), events.log);
        assertEquals(QNConnectionState.CONNECTED, client.getConnectionState());

        final List<QNClientRole> roles = new ArrayList<>();
        client.setClientRole(QNClientRole.BROADCASTER, new QNClientRoleResultCallback() {
            @Override
            public void onResult(QNClientRole newRole) {
                roles.add(newRole);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        idle();
        assertEquals(Collections.singletonList(QNClientRole.BROADCASTER), roles);

        client.leave();
        idle();
        // Index 2 because setClientRole adds no log entry; only the two join states precede the
        // disconnect.
        assertEquals("state DISCONNECTED", events.log.get(2));
        assertEquals(QNConnectionDisconnectedInfo.Reason.LEAVE, events.disconnectedInfo.getReason());
        assertEquals(QNConnectionState.DISCONNECTED, client.getConnectionState());
    }

    @Test
    public void aLiveBroadcasterKeepsItsRoleWhenTheModeIsSetAgainAndPublishes() {
        QNRTC.init(RuntimeEnvironment.getApplication(), null, device -> { });
        QNRTCClientConfig config = new QNRTCClientConfig(QNClientMode.LIVE, QNClientRole.BROADCASTER);
        // Setting the same mode again must not reset the role, otherwise the publish below would
        // not succeed.
        config.setMode(QNClientMode.LIVE);
        QNRTCClient client = QNRTC.createClient(config, events);
        client.join(Room.token("room-b", "alice"));
        idle();
        PublishResult result = new PublishResult();
        client.publish(result, QNRTC.createMicrophoneAudioTrack());
        idle();
        assertEquals(Collections.singletonList("published"), result.log);
    }

    @Test
    public void publishedTracksReachTheRoomUntilUnpublished() {
        QNRTCClient client = joinedClient("room-p", "alice");
        QNMicrophoneAudioTrack microphone = QNRTC.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic"));
        QNCustomAudioTrack customAudio = QNRTC.createCustomAudioTrack();
        QNCameraVideoTrack camera = QNRTC.createCameraVideoTrack();
        QNCustomVideoTrack customVideo = QNRTC.createCustomVideoTrack();
        PublishResult result = new PublishResult();

        // The room lists track IDs in the order they were passed here.
        client.publish(result, microphone, customAudio, camera, customVideo);
        idle();

        assertEquals(Collections.singletonList("published"), result.log);
        assertEquals(4, client.getPublishedTracks().size());
        List<String> inRoom = Room.publishedTrackIds("room-p", "alice");
        assertEquals(Arrays.asList(microphone.getTrackID(), customAudio.getTrackID(), camera.getTrackID(),
                customVideo.getTrackID()), inRoom);

        microphone.setMuted(true);
        assertTrue(microphone.isMuted());
        assertEquals(Collections.singletonList(microphone.getTrackID()), Room.mutedTrackIds("room-p", "alice"));
        client.unpublish(customAudio);
        // An unpublished track's ID becomes the empty string.
        assertEquals("", customAudio.getTrackID());
        // Destroying a published track also unpublishes it, leaving 2 of the 4 in the room and in
        // the client's list.
        customVideo.destroy();
        assertEquals(Arrays.asList(microphone.getTrackID(), camera.getTrackID()), Room.publishedTrackIds("room-p", "alice"));
        assertEquals(2, client.getPublishedTracks().size());
    }

    @Test
    public void remoteUserIsSubscribedAndItsMediaArrives() {
        QNRTCClient client = joinedClient("room-s", "alice");
        // With auto-subscribe off, the remote tracks stay unsubscribed until subscribe is called.
        client.setAutoSubscribe(false);
        Room.remoteJoin("room-s", "bob", "bob-data");
        // The two flags give bob one audio and one video track, hence "published bob 2".
        Room.remotePublish("room-s", "bob", "bob-tag", true, true);
        idle();
        assertEquals(Arrays.asList("joined bob bob-data", "published bob 2"), events.log.subList(2, 4));
        QNRemoteUser bob = client.getRemoteUsers().get(0);
        QNRemoteAudioTrack audio = bob.getAudioTracks().get(0);
        QNRemoteVideoTrack video = bob.getVideoTracks().get(0);
        assertFalse(audio.isSubscribed());

        // Subscribes with the very list delivered by onUserPublished.
        client.subscribe(events.published);
        idle();
        assertEquals("subscribed bob 1+1", events.log.get(4));
        assertTrue(audio.isSubscribed() && video.isSubscribed());

        // Remote audio: scaled by the track's volume for its listener, and mixed into playout.
        idleLooperOf("AudioTrackThread");
        // Synchronized because the audio listeners may append from other threads; the loop below
        // reads it under the same lock.
        final List<short[]> heard = Collections.synchronizedList(new ArrayList<>());
        audio.setAudioFrameListener((buffer, size, bits, rate, channels) ->
                heard.add(samples(buffer, size)));
        client.setRemoteTracksMixedAudioListener((buffer, size, bits, rate, channels) ->
                heard.add(samples(buffer, size)));
        audio.setVolume(0.5);
        // Samples 1000, -3000 and 20000; at volume 0.5 the track listener should get 500, -1500
        // and 10000.
        byte[] pcm = pcm(1000, -3000, 40000 / 2);
        RemoteMedia.sendAudio("room-s", "bob", pcm, 48000, 1);
        // The order matters: main looper first, then the engine handler's looper, then the audio
        // thread, so the frame travels the whole path before the asserts.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        shadowOf(RtcCore.getHandler().getLooper()).idle();
        idleLooperOf("AudioTrackThread");
        assertEquals(Arrays.asList((short) 500, (short) -1500, (short) 10000),
                Arrays.asList(heard.get(0)[0], heard.get(0)[1], heard.get(0)[2]));
        // The level is the frame's peak magnitude over the short maximum: 10000 / 32767, about
        // 0.305.
        assertEquals(10000 / 32767f, audio.getVolumeLevel(), 1e-4);
        boolean mixedHeard = false;
        synchronized (heard) {
            // Entry 0 is the per-track frame; any later frame counts as the mix if it starts with
            // the scaled samples, and the length check keeps frame[2] in range.
            for (short[] frame : heard.subList(1, heard.size())) {
                mixedHeard |= frame.length > 2 && frame[0] == 500 && frame[2] == 10000;
            }
        }
        assertTrue("the mixed remote audio reaches its listener", mixedHeard);

        // Remote video: a decoded frame reaches the frame listener as NV21 of its size; a
        // single-profile track keeps its one profile.
        assertFalse(video.isMultiProfileEnabled());
        // On a single-profile track LOW changes nothing, so the 4x2 frame arrives at 4x2.
        video.setProfile(QNTrackProfile.LOW);
        int[] size = playAndMeasure(video);
        RemoteMedia.sendVideoFrame("room-s", "bob", new VideoFrame(JavaI420Buffer.allocate(4, 2), 0, 1));
        // No idle is needed: the frame listener runs during sendVideoFrame.
        assertEquals(Arrays.asList(4, 2), Arrays.asList(size[0], size[1]));

        // Unsubscribing takes effect at once, without idling a looper.
        client.unsubscribe(audio);
        assertFalse(audio.isSubscribed());
        Room.remoteLeave("room-s", "bob");
        idle();
        assertEquals("left bob", events.log.get(events.log.size() - 1));
        assertTrue(client.getRemoteUsers().isEmpty());
    }

    @Test
    public void remoteTracksFollowTheOtherDevicesMuteProfileAndUnpublish() {
        QNRTCClient client = joinedClient("room-t", "alice");
        Room.remoteJoin("room-t", "bob", null);
        List<String> ids = Room.remotePublish("room-t", "bob", "cam", true, true, true);
        idle();
        QNRemoteUser bob = client.getRemoteUsers().get(0);
        QNRemoteAudioTrack audio = bob.getAudioTracks().get(0);
        QNRemoteVideoTrack video = bob.getVideoTracks().get(0);
        // Routes through events.add, so these callbacks are also checked to be on the main thread.
        QNTrackInfoChangedListener infoListener = new QNTrackInfoChangedListener() {
            @Override
            public void onVideoProfileChanged(QNTrackProfile profile) {
                events.add("profile " + profile);
            }

            @Override
            public void onMuteStateChanged(boolean isMuted) {
                events.add("muted " + isMuted);
            }
        };
        audio.setTrackInfoChangedListener(infoListener);
        video.setTrackInfoChangedListener(infoListener);
        assertTrue(video.isMultiProfileEnabled());

        // ids.get(0) is the audio track, as the isMuted check below confirms.
        Room.remoteMute("room-t", "bob", Collections.singletonList(ids.get(0)), true);
        video.setProfile(QNTrackProfile.LOW);
        idle();
        assertTrue(audio.isMuted());
        // The mute event is logged before the profile event.
        assertEquals(Arrays.asList("muted true", "profile LOW"), events.log.subList(events.log.size() - 2, events.log.size()));
        int[] size = playAndMeasure(video);
        // At LOW the 16x8 frame reaches the listener at a quarter of each side: 16/4 = 4 wide, 8/4
        // = 2 high.
        RemoteMedia.sendVideoFrame("room-t", "bob", new VideoFrame(JavaI420Buffer.allocate(16, 8), 0, 1));
        assertEquals(Arrays.asList(4, 2), Arrays.asList(size[0], size[1]));

        Room.remoteUnpublish("room-t", "bob", ids);
        idle();
        assertEquals("unpublished bob 2", events.log.get(events.log.size() - 1));
        // The unpublished list keeps the order the IDs were published in.
        assertEquals(ids, Arrays.asList(events.unpublished.get(0).getTrackID(), events.unpublished.get(1).getTrackID()));
        assertTrue(bob.getAudioTracks().isEmpty() && bob.getVideoTracks().isEmpty());
        // Cleared so that a 0 after the next frame proves nothing reached the listener once the
        // track was unpublished.
        size[0] = 0;
        RemoteMedia.sendVideoFrame("room-t", "bob", new VideoFrame(JavaI420Buffer.allocate(16, 8), 0, 1));
        assertEquals(0, size[0]);
    }

    /** Plays the track on a view; the returned array holds the size of the last frame its listener got. */
    private static int[] playAndMeasure(QNRemoteVideoTrack video) {
        // Filled by the listener as width, height; stays 0,0 until a frame arrives.
        final int[] size = new int[2];
        video.setVideoFrameListener(new QNVideoFrameListener() {
            @Override
            public void onYUVFrameAvailable(byte[] data, QNVideoFrameType type, int width, int height,
                                            int rotation, long timestampNs) {
                size[0] = width;
                size[1] = height;
            }

            @Override
            public int onTextureFrameAvailable(int textureId, QNVideoFrameType type, int width, int height,
                                               int rotation, long timestampNs, float[] transformMatrix) {
                // Hands the texture back unchanged.
                return textureId;
            }
        });
        video.play(new QNSurfaceView(RuntimeEnvironment.getApplication()));
        return size;
    }

    @Test
    public void messagesGoBothWays() {
        QNRTCClient client = joinedClient("room-m", "alice");
        Room.remoteJoin("room-m", "bob", null);
        Room.remoteJoin("room-m", "dave", null);

        // The group message and the direct one below both go to bob only.
        client.sendMessage(Collections.singletonList("bob"), "group", "hello bob");
        client.sendMessage("bob", "just bob");
        Room.remoteSendMessage("room-m", "bob", null, "hello all");
        idle();

        assertEquals("hello bob", Room.remoteMessages("room-m", "bob").get(0).getContent());
        assertEquals("alice", Room.remoteMessages("room-m", "bob").get(0).getUserID());
        assertEquals("just bob", Room.remoteMessages("room-m", "bob").get(1).getContent());
        // Dave's one message can only be bob's broadcast, since both of alice's went to bob alone.
        assertTrue(Room.remoteMessages("room-m", "dave").size() == 1);
        assertEquals("message bob hello all", events.log.get(events.log.size() - 1));
        // Incoming messages carry a positive timestamp.
        assertTrue(events.message.getTimestamp() > 0);
        Room.remoteLeave("room-m", "bob");
        Room.remoteLeave("room-m", "dave");
    }

    @Test
    public void eventsQueuedBeforeDeinitAreDropped() {
        QNRTC.init(RuntimeEnvironment.getApplication(), null, device -> { });
        QNRTCClient client = QNRTC.createClient(events);
        client.join(Room.token("room-d", "alice"));
        // Deinit before idle: the queued connection-state callbacks must be dropped, not
        // delivered.
        QNRTC.deinit();
        idle();
        assertTrue(events.log.isEmpty());
    }

    @Test
    public void platformEventsBeforeInitWaitForTheEngine() {
        // Taken as a baseline so events already queued do not disturb the count.
        int pending = QNRTCNative.getPendingEvents().size();
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired, "before init");
        // Queued events are handled on the "QNRTC" thread, so it is idled before counting.
        idleLooperOf("QNRTC");
        assertEquals(pending + 1, QNRTCNative.getPendingEvents().size());

        // Init drains everything queued before the engine existed.
        QNRTC.init(RuntimeEnvironment.getApplication(), null, device -> { });
        idleLooperOf("QNRTC");
        assertTrue(QNRTCNative.getPendingEvents().isEmpty());
    }

    private static byte[] pcm(int... samples) {
        // Two bytes per sample in native order, matching samples(); the cast keeps the low 16
        // bits.
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
        for (int sample : samples) {
            buffer.putShort((short) sample);
        }
        return buffer.array();
    }

    private static short[] samples(ByteBuffer buffer, int size) {
        // duplicate keeps the caller's buffer position untouched, and absolute getShort reads from
        // index 0 regardless of position.
        ByteBuffer view = buffer.duplicate().order(ByteOrder.nativeOrder());
        // size is in bytes; an odd trailing byte is dropped.
        short[] samples = new short[size / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = view.getShort(i * 2);
        }
        return samples;
    }

    private static void idleLooperOf(String threadName) {
        // Idles every HandlerThread with this name, or nothing if none is running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(threadName) && thread instanceof android.os.HandlerThread) {
                shadowOf(((android.os.HandlerThread) thread).getLooper()).idle();
            }
        }
    }
}
