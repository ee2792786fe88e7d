/*
 * Tests recording, live streaming, media relay, network quality, volume indication and statistics
 * by driving a QNRTCClient against rooms set up through nativeengine.Room. Each test joins a room
 * under a random name with join(), which also records live-streaming callbacks into live. Time is
 * moved with ShadowLooper, either in one jump with idle or in 10 ms steps with advance, which also
 * drains the microphone's thread. Microphone input comes from a ShadowAudioRecord source that
 * returns LEVEL for every sample. Listeners append to lists that are asserted after the clock has
 * moved. tearDown calls deinit and clears the audio source so no state carries into the next test.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import nativeengine.Room;

/** Media recorder, live streaming, media relay, network quality, volume indication and statistics. */
@RunWith(RobolectricTestRunner.class)
public class RoomFeaturesTest {
    /** A microphone that hears a steady quarter of full scale. */
    private static final short LEVEL = 8192;

    /**
     * A random room name per test keeps remote users and published tracks from one test out of
     * another.
     */
    private final String room = "features-" + UUID.randomUUID();
    private final Events events = new Events();
    private final List<String> live = new ArrayList<>();
    private QNRTCClient client;

    @After
    public void tearDown() {
        QNRTC.deinit();
        ShadowAudioRecord.clearSource();
    }

    private static void idle(long ms) {
        // Runs main-looper tasks that fall due within the given time, moving the clock forward;
        // idle(0) runs only tasks already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Moves the clock in 10 ms steps, letting the microphone's thread catch up after each. */
    private static void advance(long ms) {
        // For 2500 ms this makes 250 steps. After each step, every HandlerThread named
        // "AudioRecordThread" has its looper drained, so recorded audio keeps pace with the clock.
        // If no such thread exists, only the main looper moves.
        for (long step = 0; step < ms; step += 10) {
            idle(10);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("AudioRecordThread") && thread instanceof HandlerThread) {
                    shadowOf(((HandlerThread) thread).getLooper()).idle();
                }
            }
        }
    }

    private void join(String user) {
        QNRTC.init(RuntimeEnvironment.getApplication(), device -> { });
        client = QNRTC.createClient(events);
        // Set before join so no live-streaming callback is missed.
        client.setLiveStreamingListener(new QNLiveStreamingListener() {
            @Override
            public void onStarted(String streamID) {
                live.add("started " + streamID);
            }

            @Override
            public void onStopped(String streamID) {
                live.add("stopped " + streamID);
            }

            @Override
            public void onTranscodingTracksUpdated(String streamID) {
                live.add("updated " + streamID);
            }

            @Override
            public void onError(String streamID, QNLiveStreamingErrorInfo info) {
                live.add("error " + streamID + " " + info.getType() + " " + info.getCode());
            }
        });
        client.join(Room.token(room, user));
        idle(0);
    }

    private static void hearMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Writes through a duplicate with absolute puts, so the caller's buffer position
                // and limit stay unchanged. Samples are written in native order, as the recorder
                // reads them.
                ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
                // The bound i + 1 < sizeInBytes leaves an odd trailing byte unwritten, so a put
                // never runs past the requested size.
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    out.putShort(i, LEVEL);
                }
                // Always reports a full read, so the microphone never sees a short or empty
                // buffer.
                return sizeInBytes;
            }
        });
    }

    @Test
    public void recorderWritesTheStereoMicrophoneIntoTheFileAndReportsItsGrowth() throws Exception {
        hearMicrophone();
        join("alice");
        QNMicrophoneAudioTrack microphone = QNRTC.createMicrophoneAudioTrack(
                new QNMicrophoneAudioTrackConfig().setAudioQuality(new QNAudioQuality(48000, 2, 128)));
        client.publish(microphone);
        File file = File.createTempFile("record", ".wav");
        QNMediaRecorder recorder = QNRTC.createMediaRecorder();
        List<Object> heard = new ArrayList<>();
        recorder.setMediaRecorderListener(new QNMediaRecorderListener() {
            @Override
            public void onRecordInfoUpdated(QNMediaRecordInfo info) {
                heard.add(info);
            }

            @Override
            public void onRecordStateChanged(QNMediaRecorderState state, int errorCode) {
                heard.add(state + " " + errorCode);
            }
        });

        assertEquals(QNErrorCode.SUCCESS, recorder.startRecording(new QNMediaRecorderConfig(file.getPath(), microphone)));
        advance(2500);
        assertEquals(QNErrorCode.SUCCESS, recorder.stopRecording());
        idle(0);

        assertEquals("RECORDING 0", heard.get(0));
        assertEquals("STOPPED 0", heard.get(heard.size() - 1));
        // Index 1 is the first info update, which reports 1000 ms; the entry before "STOPPED 0" is
        // the last update, which reports all 2500 ms.
        QNMediaRecordInfo first = (QNMediaRecordInfo) heard.get(1);
        QNMediaRecordInfo last = (QNMediaRecordInfo) heard.get(heard.size() - 2);
        assertEquals(file.getPath(), last.getFilePath());
        assertEquals(1000, first.getDuration());
        assertEquals(2500, last.getDuration());
        assertTrue(last.getFileSize() > first.getFileSize());
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(last.getFileSize(), bytes.length);
        // Reads the standard 44-byte WAV header in little-endian order: channel count at offset 22
        // and data-chunk size at offset 40. Samples start at offset 44.
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        // The data size is the file length minus the 44 header bytes.
        assertEquals(bytes.length - 44, wav.getInt(40));
        assertEquals(2, wav.getShort(22));
        assertEquals(LEVEL, wav.getShort(44));
        assertEquals(LEVEL, wav.getShort(bytes.length - 2));
    }

    @Test
    public void recorderWritesWhatACustomAudioTrackPushesInItsFormat() throws Exception {
        join("alice");
        QNCustomAudioTrack track = QNRTC.createCustomAudioTrack();
        File file = File.createTempFile("custom", ".wav");
        QNMediaRecorder recorder = QNRTC.createMediaRecorder();
        assertEquals(QNErrorCode.SUCCESS, recorder.startRecording(new QNMediaRecorderConfig(file.getPath(), track)));
        for (short value = 1; value <= 3; value++) {
            // 1764 bytes of 16-bit stereo are 441 sample frames, which is 10 ms at 44100 Hz. Each
            // frame is filled with one value: 1, then 2, then 3.
            ByteBuffer frame = ByteBuffer.allocateDirect(1764).order(ByteOrder.nativeOrder());
            while (frame.hasRemaining()) {
                frame.putShort(value);
            }
            track.pushAudioFrame(new QNAudioFrame(frame, 1764, 16, 44100, 2));
        }
        assertEquals(QNErrorCode.SUCCESS, recorder.stopRecording());

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        // Three frames give 3 × 1764 = 5292 data bytes, so the last sample sits at 44 + 5292 - 2 =
        // 5334 and must hold the third frame's value.
        assertEquals(3 * 1764, wav.getInt(40));
        assertEquals(1, wav.getShort(44));
        assertEquals(3, wav.getShort(44 + 3 * 1764 - 2));
    }

    @Test
    public void directAndTranscodingStreamsStartUpdateAndStop() {
        join("alice");
        QNCustomVideoTrack video = QNRTC.createCustomVideoTrack();
        client.publish(video);
        QNDirectLiveStreamingConfig direct = new QNDirectLiveStreamingConfig();
        direct.setStreamID("direct-1");
        direct.setUrl("rtmp://example.invalid/live/direct-1");
        direct.setVideoTrack(video);
        QNTranscodingLiveStreamingConfig mixed = new QNTranscodingLiveStreamingConfig();
        mixed.setStreamID("mixed-1");
        mixed.setUrl("rtmp://example.invalid/live/mixed-1");
        QNTranscodingLiveStreamingTrack layout = new QNTranscodingLiveStreamingTrack();
        // The layout refers to the published video track, so both layout calls act on a track that
        // exists in the room.
        layout.setTrackID(video.getTrackID());

        client.startLiveStreaming(direct);
        client.startLiveStreaming(mixed);
        client.setTranscodingLiveStreamingTracks("mixed-1", Collections.singletonList(layout));
        client.removeTranscodingLiveStreamingTracks("mixed-1", Collections.singletonList(layout));
        client.stopLiveStreaming(direct);
        client.stopLiveStreaming(mixed);
        idle(0);

        // Each start and stop gives one callback, and set and remove each give an "updated", in
        // call order.
        assertEquals(Arrays.asList("started direct-1", "started mixed-1", "updated mixed-1", "updated mixed-1",
                "stopped direct-1", "stopped mixed-1"), live);
    }

    @Test
    public void liveStreamingRefusesAMissingConfigTracksOrLayout() {
        join("alice");
        QNDirectLiveStreamingConfig noTracks = new QNDirectLiveStreamingConfig();
        noTracks.setStreamID("s1");
        // The casts pick the direct or transcoding overload for a null argument.
        client.startLiveStreaming((QNDirectLiveStreamingConfig) null);
        client.stopLiveStreaming((QNTranscodingLiveStreamingConfig) null);
        client.startLiveStreaming(noTracks);
        client.setTranscodingLiveStreamingTracks("s3", new ArrayList<>());
        idle(0);

        // The double space shows an empty stream id for the null configs. A config with no tracks
        // and an empty layout list are refused with the same code, typed START, STOP or UPDATE by
        // the call that was refused.
        assertEquals(Arrays.asList("error  START 10053", "error  STOP 10053", "error s1 START 10053",
                "error s3 UPDATE 10053"), live);
    }

    @Test
    public void streamingConfigsHashByStreamIdAndUrlOnly() {
        QNTranscodingLiveStreamingConfig a = new QNTranscodingLiveStreamingConfig();
        a.setStreamID("s");
        a.setUrl("rtmp://u");
        QNTranscodingLiveStreamingConfig b = new QNTranscodingLiveStreamingConfig();
        b.setStreamID("s");
        b.setUrl("rtmp://u");
        b.setWidth(1280);
        b.setBitrateRange(100, 900);
        // Width and bitrate range do not change the hash; only stream id and url do.
        assertEquals(a.hashCode(), b.hashCode());
        b.setUrl("rtmp://v");
        assertNotEquals(a.hashCode(), b.hashCode());

        QNDirectLiveStreamingConfig c = new QNDirectLiveStreamingConfig();
        c.setStreamID("s");
        c.setUrl("rtmp://u");
        QNDirectLiveStreamingConfig d = new QNDirectLiveStreamingConfig();
        d.setStreamID("s");
        d.setUrl("rtmp://u");
        d.mInternalForward = false;
        assertEquals(c.hashCode(), d.hashCode());
        // Direct and transcoding configs with the same stream id and url hash alike, and
        // mInternalForward does not take part in the hash.
        assertEquals(a.hashCode(), c.hashCode());
        d.setStreamID(null);
        assertNotEquals(c.hashCode(), d.hashCode());
    }

    @Test
    public void relayCarriesTheUserIntoAnotherRoomUpdatesAndStops() {
        String target = room + "-b";
        String fresh = room + "-e";
        // bob and eve are already in the destination rooms before alice relays into them.
        Room.remoteJoin(target, "bob", null);
        Room.remoteJoin(fresh, "eve", null);
        join("alice");
        client.publish(QNRTC.createCustomAudioTrack(), QNRTC.createCustomVideoTrack());
        List<Map<String, QNMediaRelayState>> results = new ArrayList<>();
        QNMediaRelayResultCallback callback = new QNMediaRelayResultCallback() {
            @Override
            public void onResult(Map<String, QNMediaRelayState> stateMap) {
                results.add(stateMap);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                events.log.add("relay error " + errorCode);
            }
        };
        QNMediaRelayConfiguration config = new QNMediaRelayConfiguration(
                new QNMediaRelayInfo(room, Room.token(room, "alice")));
        config.addDestRoomInfo(new QNMediaRelayInfo(target, Room.token(target, "alice")));

        client.startMediaRelay(config, callback);
        idle(0);
        // Both published tracks, one audio and one video, appear under alice in the target room
        // once the relay has started.
        assertEquals(2, Room.publishedTrackIds(target, "alice").size());
        // The update keeps the source but names only the fresh room, so target is dropped: its
        // state turns STOPPED and alice's tracks leave it.
        QNMediaRelayConfiguration update = new QNMediaRelayConfiguration(config.getSrcRoomInfo());
        update.addDestRoomInfo(new QNMediaRelayInfo(fresh, Room.token(fresh, "alice")));
        client.updateMediaRelay(update, callback);
        idle(0);
        assertTrue(Room.publishedTrackIds(target, "alice").isEmpty());
        client.stopMediaRelay(callback);
        idle(0);

        // Each result map covers the rooms touched by that call: start reports target, update
        // reports both rooms, and stop reports fresh.
        assertEquals(Collections.singletonMap(target, QNMediaRelayState.SUCCESS), results.get(0));
        assertEquals(QNMediaRelayState.STOPPED, results.get(1).get(target));
        assertEquals(QNMediaRelayState.SUCCESS, results.get(1).get(fresh));
        assertEquals(Collections.singletonMap(fresh, QNMediaRelayState.STOPPED), results.get(2));
        assertEquals(Arrays.asList("relay " + target + " SUCCESS", "relay " + target + " STOPPED",
                "relay " + fresh + " SUCCESS", "relay " + fresh + " STOPPED"), events.relayLog());
    }

    @Test
    public void unknownNativeRelayIndicesMapToUnknown() {
        // Indices with no matching state, such as 7 and 255, fall back to UNKNOWN.
        assertEquals(QNMediaRelayState.UNKNOWN, QNMediaRelayState.fromNativeIndex(7));
        assertEquals(QNMediaRelayState.UNKNOWN, QNMediaRelayState.fromNativeIndex(255));
    }

    @Test
    public void networkQualityAndStatsFollowThePublishedAndSubscribedTracks() {
        join("alice");
        List<QNNetworkQuality> notified = new ArrayList<>();
        client.setNetworkQualityListener(notified::add);
        // Two seconds pass before anything is published, so the first notification reports an
        // INVALID uplink.
        idle(2000);
        assertEquals(QNNetworkGrade.INVALID, notified.get(0).uplinkNetworkGrade);
        QNCustomAudioTrack audio = QNRTC.createCustomAudioTrack();
        QNCustomVideoTrackConfig videoConfig = new QNCustomVideoTrackConfig()
                .setVideoEncoderConfig(new QNVideoEncoderConfig(320, 240, 15, 400)).setMultiProfileEnabled(true);
        QNCustomVideoTrack video = QNRTC.createCustomVideoTrack(videoConfig);
        client.publish(audio, video);
        Room.remoteJoin(room, "bob", null);
        Room.remoteJoin(room, "carol", null);
        List<String> bobTracks = Room.remotePublish(room, "bob", "cam", true, true);
        idle(0);

        assertEquals(0, client.getLocalVideoTrackStats().get(video.getTrackID()).get(0).uplinkFrameRate);
        // In two seconds, five frames (2.5 fps, not the configured 15) and five 10 ms audio frames.
        for (int i = 1; i <= 5; i++) {
            // An NV21 frame of 320 × 240 takes 115,200 bytes. Timestamps are 400 ms apart, in
            // nanoseconds, matching the 400 ms idle after each push.
            video.pushVideoFrame(QNVideoFrame.createFromNV21(new byte[320 * 240 * 3 / 2], 320, 240, 0, i * 400_000_000L));
            // 960 bytes of mono 16-bit audio are 480 samples, which is 10 ms at 48 kHz.
            audio.pushAudioFrame(new QNAudioFrame(ByteBuffer.allocate(960), 960, 16, 48000, 1));
            idle(400);
        }
        List<QNLocalVideoTrackStats> videoStats = client.getLocalVideoTrackStats().get(video.getTrackID());
        List<String> sent = new ArrayList<>();
        for (QNLocalVideoTrackStats stats : videoStats) {
            sent.add(stats.profile + " " + stats.uplinkFrameRate);
        }
        // Five frames in 2000 ms is 2.5 fps, reported as 2 in each of the three profiles.
        assertEquals(Arrays.asList("HIGH 2", "MEDIUM 2", "LOW 2"), sent);
        // 115,200 bytes × 5 frames × 8 bits / 2000 ms gives 2304. The audio case, 960 × 5 × 8 /
        // 2000, gives 19 after integer division.
        assertEquals(320 * 240 * 3 / 2 * 5 * 8 / 2000, videoStats.get(0).uplinkBitrate);
        assertEquals(960 * 5 * 8 / 2000, client.getLocalAudioTrackStats().get(audio.getTrackID()).uplinkBitrate);
        audio.setMuted(true);
        assertEquals(0, client.getLocalAudioTrackStats().get(audio.getTrackID()).uplinkBitrate);
        // Remote stats are keyed by bob's track ids, with his first track under audio and his
        // second under video; carol published nothing.
        assertEquals(Collections.singleton(bobTracks.get(0)), client.getRemoteAudioTrackStats().keySet());
        assertEquals(Collections.singleton(bobTracks.get(1)), client.getRemoteVideoTrackStats().keySet());

        QNNetworkQuality mine = notified.get(notified.size() - 1);
        assertEquals(QNNetworkGrade.EXCELLENT, mine.uplinkNetworkGrade);
        assertEquals(QNNetworkGrade.EXCELLENT, mine.downlinkNetworkGrade);
        Map<String, QNNetworkQuality> others = client.getUserNetworkQuality();
        assertEquals(QNNetworkGrade.EXCELLENT, others.get("bob").uplinkNetworkGrade);
        // carol publishes nothing, so her uplink grade is INVALID while her downlink still grades
        // EXCELLENT.
        assertEquals(QNNetworkGrade.INVALID, others.get("carol").uplinkNetworkGrade);
        assertEquals(QNNetworkGrade.EXCELLENT, others.get("carol").downlinkNetworkGrade);

        // Clearing the listener stops notifications: four more seconds add none.
        client.setNetworkQualityListener(null);
        int count = notified.size();
        idle(4000);
        assertEquals(count, notified.size());
    }

    @Test
    public void volumeIndicationReportsEachUserAtTheInterval() {
        hearMicrophone();
        join("alice");
        Room.remoteJoin(room, "bob", null);
        Room.remotePublish(room, "bob", "mic", true, false);
        client.publish(QNRTC.createMicrophoneAudioTrack());
        client.enableAudioVolumeIndication(500);
        advance(500);
        byte[] half = new byte[960];
        // 960 bytes are 480 mono samples, of which only the first is set to 16384; the rest stay
        // zero.
        ByteBuffer.wrap(half).order(ByteOrder.nativeOrder()).asShortBuffer().put(0, (short) 16384);
        nativeengine.RemoteMedia.sendAudio(room, "bob", half, 48000, 1);
        advance(500);
        // An interval of 0 turns reports off, so the two seconds that follow add none and exactly
        // two lists remain.
        client.enableAudioVolumeIndication(0);
        idle(2000);

        assertEquals(2, events.volumes.size());
        List<QNAudioVolumeInfo> last = events.volumes.get(1);
        assertEquals("alice", last.get(0).getUserID());
        // 8192 / 32767 is about 0.25 for alice. For bob, 16384 / 32767 is about 0.50002, which is
        // within 1e-4 of 0.5.
        assertEquals(LEVEL / 32767f, last.get(0).getVolume(), 1e-4);
        assertEquals("bob", last.get(1).getUserID());
        assertEquals(0.5f, last.get(1).getVolume(), 1e-4);
    }

    @Test
    public void cdnClientIsMadeOnceAndDestroyedByDeinit() {
        QNRTC.init(RuntimeEnvironment.getApplication(), device -> { });
        QNCDNStreamingClient cdn = QNRTC.createCDNStreamingClient();
        // A non-zero nativeClient shows a native client exists; a second create returns null while
        // it does.
        assertTrue(cdn.nativeClient != 0);
        assertNull(QNRTC.createCDNStreamingClient());
        QNRTC.deinit();
        // deinit destroys the native client and zeroes its handle, after which a new init allows a
        // new client.
        assertEquals(0, cdn.nativeClient);
        QNRTC.init(RuntimeEnvironment.getApplication(), device -> { });
        assertTrue(QNRTC.createCDNStreamingClient() != null);
    }

    /** Records the room events these jobs produce. */
    private static final class Events implements QNClientEventListener {
        final List<String> log = new ArrayList<>();
        final List<List<QNAudioVolumeInfo>> volumes = new ArrayList<>();

        /**
         * Keeps only the "relay" entries, in the order the relay state callbacks arrived.
         */
        List<String> relayLog() {
            List<String> list = new ArrayList<>();
            for (String entry : log) {
                if (entry.startsWith("relay")) {
                    list.add(entry);
                }
            }
            return list;
        }

        @Override
        public void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo info) {
        }

        @Override
        public void onUserJoined(String remoteUserID, String userData) {
        }

        @Override
        public void onUserReconnecting(String remoteUserID) {
        }

        @Override
        public void onUserReconnected(String remoteUserID) {
        }

        @Override
        public void onUserLeft(String remoteUserID) {
        }

        @Override
        public void onUserPublished(String remoteUserID, List<QNRemoteTrack> trackList) {
        }

        @Override
        public void onUserUnpublished(String remoteUserID, List<QNRemoteTrack> trackList) {
        }

        @Override
        public void onSubscribed(String remoteUserID, List<QNRemoteAudioTrack> audio, List<QNRemoteVideoTrack> video) {
        }

        @Override
        public void onMessageReceived(QNCustomMessage message) {
        }

        @Override
        public void onMediaRelayStateChanged(String relayRoom, QNMediaRelayState state) {
            // Each state change is logged as "relay <room> <state>", which relayLog filters on.
            log.add("relay " + relayRoom + " " + state);
        }

        @Override
        public void onUserVolumeIndication(List<QNAudioVolumeInfo> list) {
            // Each callback's list is kept whole, so a test can check both how many reports
            // arrived and the users in each.
            volumes.add(list);
        }
    }
}
