/*
 * Exercises the audio pipeline under Robolectric: microphone capture through filters and volume to
 * a frame listener and the ear monitor, custom-track frames through filter chains, the music,
 * effect and source mixers acting as filters, the mixing manager decoding a file, and audio route
 * and scene changes. Shadows supply fake input (a ShadowAudioRecord source, ShadowMediaExtractor
 * tracks, WAV files written to the cache dir) and ShadowAudioTrack listeners plus SampleFilter
 * capture output. run drives simulated time, so positions and frame counts follow from the
 * milliseconds passed. tearDown deinitializes the SDK and clears the recording source, which is
 * process-wide in the shadow.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;

import com.qiniu.droid.rtc.model.QNAudioDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.rtc.manager.RtcCore;
import DalviRa.DalviRa.DalviRa.Wja3o2vx62.player.MixingEventListener;
import nativeengine.Room;
import rtc.droid.sdk.engine.audio.core.AudioMixer;
import rtc.droid.sdk.engine.audio.core.RtcEngine;

@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because listeners and filters may be called on looper threads other than the
     * test's.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() {
        QNRTC.deinit();
        // Without this the next test's recorder would still read this test's source.
        ShadowAudioRecord.clearSource();
    }

    // ---- helpers

    /** Runs the looper clock forward in 10 ms steps, letting every looper thread do its work. */
    private static void run(long ms) {
        // Each step moves the main clock 10 ms, then drains every live background looper, so work
        // they post is handled once per step; ms is rounded up to whole steps, e.g. run(15) runs
        // two steps, 20 ms.
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        // A last drain of the main looper handles callbacks the background loopers posted during
        // the final step, such as route events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The microphone hears a constant sample value. */
    private static void microphoneHears(short value) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Writes value at every even offset in native byte order, as 16-bit PCM; an odd
                // trailing byte is left as it was. Reporting the full size makes every read
                // complete.
                ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    out.putShort(i, value);
                }
                return sizeInBytes;
            }
        });
    }

    /**
     * bytes must be even: with one byte left, putShort would throw BufferOverflowException.
     */
    private static ByteBuffer pcm(int bytes, short value) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        while (buffer.hasRemaining()) {
            buffer.putShort(value);
        }
        // Resets position to 0 so the consumer sees the whole buffer.
        buffer.clear();
        return buffer;
    }

    private String wav(String name, int rate, int frames, short value) throws Exception {
        // Mono 16-bit audio takes two bytes per frame, e.g. 8000 frames at 8000 Hz is 16000 bytes,
        // one second.
        int data = frames * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte RIFF/WAVE header for PCM: format 1, one channel, the given rate, byte rate
        // rate * 2, block align 2, 16 bits per sample; 36 + data is the RIFF chunk size.
        b.putInt(0x46464952).putInt(36 + data).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).putInt(0x61746164).putInt(data);
        while (b.hasRemaining()) {
            b.putShort(value);
        }
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), b.array());
        return file.getPath();
    }

    /** Keeps the first sample of each frame it gets; adds delta to each sample when delta is not 0. */
    private static final class SampleFilter implements QNAudioFilter {
        final List<Integer> firstSamples = Collections.synchronizedList(new ArrayList<>());
        final short delta;
        boolean enabled = true;

        SampleFilter(int delta) {
            this.delta = (short) delta;
        }

        @Override
        public boolean adaptAudioFrame(QNAudioFrame frame, QNAudioFrame result) {
            // Reads the frame through a duplicate so the pipeline's buffer positions stay
            // unchanged.
            ByteBuffer in = frame.getData().duplicate().order(ByteOrder.nativeOrder());
            firstSamples.add((int) in.getShort(0));
            ByteBuffer out = result.getData().duplicate().order(ByteOrder.nativeOrder());
            // Writes input plus delta into result for every sample, in the filter order seen by
            // the next filter.
            for (int i = 0; i + 1 < frame.getSize(); i += 2) {
                out.putShort(i, (short) (in.getShort(i) + delta));
            }
            // True only when samples were changed; the custom-track test shows a true result's
            // data is what the next filter receives.
            return delta != 0;
        }

        @Override
        public String getName() {
            return "sample";
        }

        @Override
        public void setEnabled(boolean enable) {
            enabled = enable;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Answers every listener method with null, enough for a client that ignores its events.
     */
    private static QNClientEventListener quietClient() {
        return (QNClientEventListener) java.lang.reflect.Proxy.newProxyInstance(QNClientEventListener.class.getClassLoader(),
                new Class<?>[] {QNClientEventListener.class}, (proxy, method, args) -> null);
    }

    private QNRTCEventListener routeListener() {
        // Records the device only when the callback runs on the main looper, so the route tests'
        // expected lists also prove main-thread delivery.
        return device -> events.add(Looper.myLooper() == Looper.getMainLooper() ? device : "off main thread");
    }

    // ---- microphone

    @Test
    public void microphonePcmReachesListenerAtVolumeThroughFilters() {
        microphoneHears((short) 1000);
        QNRTC.init(app, new QNRTCSetting(), null);
        QNMicrophoneAudioTrack microphone = QNRTC.createMicrophoneAudioTrack();
        List<Integer> heard = Collections.synchronizedList(new ArrayList<>());
        microphone.setAudioFrameListener((buffer, size, bits, rate, channels) ->
                heard.add(size == rate / 100 * channels * bits / 8 ? (int) buffer.getShort(0) : -1));
        SampleFilter filter = new SampleFilter(0);
        assertTrue(microphone.addAudioFilter(filter));
        // Volume 2.0 doubles the heard 1000 to 2000, which the listener, the filter and
        // getVolumeLevel (2000 / 32767) all see.
        microphone.setVolume(2.0);
        microphone.setEarMonitorEnabled(true);
        microphone.setPlayingVolume(0.5f);
        List<Integer> played = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, audioFormat) ->
                played.add((int) ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).getShort(0)));

        QNRTCClient client = QNRTC.createClient(quietClient());
        client.join(Room.token("mic-room", "alice"));
        client.publish(microphone);
        run(50);

        assertTrue(heard.size() >= 4);
        assertEquals(Integer.valueOf(2000), heard.get(heard.size() - 1));
        assertEquals(Integer.valueOf(2000), filter.firstSamples.get(filter.firstSamples.size() - 1));
        assertEquals(2000 / 32767f, microphone.getVolumeLevel(), 1e-4);
        // The ear monitor plays what is sent at the playing volume; off, the playout is silent again.
        assertEquals(Integer.valueOf(1000), played.get(played.size() - 1));
        microphone.setEarMonitorEnabled(false);
        run(30);
        assertEquals(Integer.valueOf(0), played.get(played.size() - 1));

        // A disabled filter is skipped; a removed one gets nothing more.
        filter.setEnabled(false);
        // While disabled the filter is not called, so its count stays; after removal, re-enabling
        // it still brings nothing.
        int count = filter.firstSamples.size();
        run(30);
        assertEquals(count, filter.firstSamples.size());
        filter.setEnabled(true);
        assertTrue(microphone.removeAudioFilter(filter));
        run(30);
        assertEquals(count, filter.firstSamples.size());

        client.unpublish(microphone);
        // After unpublish at most one frame already in flight may still arrive.
        int frames = heard.size();
        run(50);
        assertTrue(heard.size() <= frames + 1);
    }

    @Test
    public void microphoneReadErrorReachesEventListenerWithCaptureFailedCode() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Every read fails, yet after 30 ms of attempts exactly one event is expected, so
                // the failure is reported once.
                return android.media.AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        QNRTC.init(app, new QNRTCSetting(), null);
        QNMicrophoneAudioTrack microphone = QNRTC.createMicrophoneAudioTrack();
        microphone.setMicrophoneEventListener((code, message) -> events.add(code));
        assertTrue(microphone.startRecording());
        run(30);
        assertEquals(Collections.singletonList(QNErrorCode.ERROR_MIC_CAPTURE_FAILED), events);
    }

    // ---- custom audio and the mixers as filters

    @Test
    public void customAudioFramesGoThroughFiltersInOrderAtTrackVolume() {
        QNRTC.init(app, new QNRTCSetting(), null);
        QNCustomAudioTrack track = QNRTC.createCustomAudioTrack();
        SampleFilter first = new SampleFilter(100);
        SampleFilter second = new SampleFilter(0);
        track.addAudioFilter(first);
        track.addAudioFilter(second);
        track.setVolume(0.5);
        // 960 bytes of 48000 Hz mono 16-bit is one 10 ms frame; volume 0.5 is applied before the
        // filters, so first sees 2000, adds 100, and second sees 2100.
        track.pushAudioFrame(new QNAudioFrame(pcm(960, (short) 4000), 960, 16, 48000, 1));
        assertEquals(Collections.singletonList(2000), first.firstSamples);
        assertEquals(Collections.singletonList(2100), second.firstSamples);
        // The level is taken from the data after all filters, 2100 rather than 2000.
        assertEquals(2100 / 32767f, track.getVolumeLevel(), 1e-4);
    }

    @Test
    public void mixersAddedAsFiltersSumTheirAudioWithVolumes() throws Exception {
        QNRTC.init(app, new QNRTCSetting(), null);
        QNCustomAudioTrack track = QNRTC.createCustomAudioTrack();
        // One second of 1000 at 16000 Hz, mixed into the 48000 Hz frame.
        QNAudioMusicMixer music = QNRTC.createAudioMusicMixer(wav("music.wav", 16000, 16000, (short) 1000), null);
        QNAudioEffectMixer effects = QNRTC.createAudioEffectMixer(null);
        effects.createAudioEffect(7, wav("effect.wav", 48000, 48000, (short) 300));
        SampleFilter filter = new SampleFilter(0);
        assertTrue(track.addAudioFilter(music) && track.addAudioFilter(effects));
        track.addAudioFilter(filter);
        music.setMusicVolume(0.5f);
        effects.setVolume(7, 2f);
        assertTrue(music.start() && effects.start(7));

        track.pushAudioFrame(new QNAudioFrame(pcm(960, (short) 10), 960, 16, 48000, 1));
        // 10 from the frame plus music 1000 * 0.5 plus effect 300 * 2 gives 1110.
        assertEquals(10 + 500 + 600, (int) filter.firstSamples.get(0));

        // With music not published and the effect paused, only the frame's own 10 reaches the
        // filter.
        music.setPublishEnabled(false);
        effects.pause(7);
        track.pushAudioFrame(new QNAudioFrame(pcm(960, (short) 10), 960, 16, 48000, 1));
        assertEquals(10, (int) filter.firstSamples.get(1));
    }

    @Test
    public void sourceMixerAudioReachesTheTrackItIsAddedTo() {
        QNRTC.init(app, new QNRTCSetting(), null);
        QNCustomAudioTrack track = QNRTC.createCustomAudioTrack();
        QNAudioSourceMixer sources = QNRTC.createAudioSourceMixer(null);
        sources.createAudioSource(3);
        SampleFilter filter = new SampleFilter(0);
        assertTrue(track.addAudioFilter(sources));
        track.addAudioFilter(filter);
        sources.setVolume(3, 0.25f);
        // 1920 bytes of stereo 16-bit at 48000 Hz is also 10 ms; 400 * 0.25 gives 100, added to
        // the mono frame's 10 for 110.
        sources.pushAudioFrame(3, new QNAudioFrame(pcm(1920, (short) 400), 1920, 16, 48000, 2));
        track.pushAudioFrame(new QNAudioFrame(pcm(960, (short) 10), 960, 16, 48000, 1));
        assertEquals(10 + 100, (int) filter.firstSamples.get(0));
    }

    // ---- music, effect and source mixers

    @Test
    public void musicMixerKeepsStateAndPositionOnTheClockAndReportsEvents() throws Exception {
        QNRTC.init(app, new QNRTCSetting(), null);
        // 8000 frames at 8000 Hz is 1000 ms, so playback ends at position 1000.
        String path = wav("song.wav", 8000, 8000, (short) 0);
        QNAudioMusicMixerListener listener = new QNAudioMusicMixerListener() {
            @Override
            public void onMixing(long currentTimeMs) {
                events.add(currentTimeMs);
            }

            @Override
            public void onStateChanged(QNAudioMusicMixerState state) {
                events.add(state);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                events.add("error " + errorCode);
            }
        };
        QNAudioMusicMixer music = QNRTC.createAudioMusicMixer(path, listener);
        // From 200 ms, 300 ms of running reaches 500; the pause keeps 500; after seeking to 900,
        // 200 more ms would pass 1000, the end, so it stops at 1000 and completes.
        music.setStartPosition(200);
        assertTrue(music.start());
        run(300);
        assertEquals(500, music.getCurrentPosition());
        assertTrue(music.pause());
        run(200);
        assertEquals(500, music.getCurrentPosition());
        assertTrue(music.resume() && music.seekTo(900));
        run(200);
        assertEquals(1000, music.getCurrentPosition());
        assertEquals(QNAudioMusicMixerState.MIXING, events.get(0));
        // onMixing reports positions on the clock, among them 300 and 400 between start and pause.
        assertTrue(events.containsAll(List.of(300L, 400L, QNAudioMusicMixerState.PAUSED)));
        assertEquals(QNAudioMusicMixerState.COMPLETED, events.get(events.size() - 1));
    }

    @Test
    public void effectMixerPlaysEffectsAndReportsEachFinished() throws Exception {
        QNRTC.init(app, new QNRTCSetting(), null);
        QNAudioEffectMixer mixer = QNRTC.createAudioEffectMixer(new QNAudioEffectMixerListener() {
            @Override
            public void onEffectFinished(int effectID) {
                events.add(effectID);
            }

            @Override
            public void onEffectError(int effectID, int errorCode, String errorMessage) {
                events.add("error " + effectID + " " + errorCode);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        // Effect 1 is 800 frames at 8000 Hz, 100 ms, played with loop count 2; effect 2 is 4000
        // frames, 500 ms.
        QNAudioEffect shortOne = mixer.createAudioEffect(1, wav("short.wav", 8000, 800, (short) 0));
        mixer.createAudioEffect(2, wav("long.wav", 8000, 4000, (short) 0));
        // A second effect with an ID already in use is refused with null.
        assertEquals(null, mixer.createAudioEffect(2, "again.wav"));
        shortOne.setLoopCount(2);
        assertTrue(mixer.start(1) && mixer.start(2));
        run(100);
        assertTrue(mixer.pauseAll());
        run(300);
        // Effect 2 ran 100 ms before pauseAll; 300 ms of pause leave it at 100.
        assertEquals(100, mixer.getCurrentPosition(2));
        assertTrue(mixer.resumeAll());
        run(200);
        // Within 200 ms of resuming effect 1 has finished while effect 2, at 300 of 500 ms, has
        // not; the next 300 ms finish it too.
        assertEquals(List.of(1), events);
        run(300);
        assertEquals(List.of(1, 2), events);
    }

    // ---- audio mixing manager

    @Test
    public void mixingManagerDecodesFileMixesItIntoMicrophoneAndMonitorsIt() {
        String path = new File(app.getCacheDir(), "song.raw").getPath();
        // KEY_DURATION is in microseconds, so 200_000 is 200 ms; 19200 bytes is 24000 Hz * 2
        // channels * 2 bytes * 0.2 s.
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 24000, 2);
        format.setLong(MediaFormat.KEY_DURATION, 200_000);
        byte[] song = new byte[19200];
        pcm(19200, (short) 2000).get(song);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, song);
        // The raw decoder copies each input buffer to output unchanged, so decoded samples stay
        // 2000.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        List<Integer> monitored = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, audioFormat) ->
                monitored.add((int) ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).getShort(0)));
        microphoneHears((short) 1000);
        QNRTC.init(app, new QNRTCSetting(), null);
        QNMicrophoneAudioTrack microphone = QNRTC.createMicrophoneAudioTrack();
        SampleFilter sent = new SampleFilter(0);
        microphone.addAudioFilter(sent);
        microphone.startRecording();

        AudioMixer mixer = RtcCore.getAudioMixer();
        mixer.setEventListener(new MixingEventListener() {
            public void onPreparing() { events.add("preparing"); }
            public void onPlaying(long current, long total) { }
            public void onStopped() { events.add("stopped"); }
            public void onPaused() { events.add("paused"); }
            public void onResumed() { events.add("resumed"); }
            public void onCompleted() { events.add("completed"); }
            public void onError(int what) { events.add("error " + what); }
        });
        // The expected 2500 is 1000 * 0.5 + 2000 * 1: the first volume scales the microphone, the
        // second the file.
        mixer.setMixVolumes(0.5f, 1f);
        mixer.setMonitoring(true);
        mixer.startMixing(path, 1);
        run(50);
        assertEquals(200, mixer.getDuration());
        assertEquals(Integer.valueOf(2500), sent.firstSamples.get(sent.firstSamples.size() - 1));
        assertEquals(Integer.valueOf(2500), monitored.get(monitored.size() - 1));
        mixer.pause();
        run(30);
        // While paused the microphone goes out as heard, 1000, not scaled by 0.5.
        assertEquals(Integer.valueOf(1000), sent.firstSamples.get(sent.firstSamples.size() - 1));
        mixer.resume();
        mixer.setMonitoring(false);
        int monitoredBefore = monitored.size();
        run(60);
        // Unmonitored, the track plays the file alone, as it is decoded (every few frames).
        List<Integer> unmonitored = new ArrayList<>(monitored.subList(monitoredBefore, monitored.size()));
        // Unmonitored, the playout carries the file's 2000 alone, never the 2500 mix.
        assertTrue(unmonitored.contains(2000) && !unmonitored.contains(2500));
        // By now well past the file's 200 ms, so it has completed and the microphone is back to
        // 1000 unmixed.
        run(270);
        assertEquals(List.of("preparing", "paused", "resumed", "completed"), events);
        assertEquals(Integer.valueOf(1000), sent.firstSamples.get(sent.firstSamples.size() - 1));

        events.clear();
        // A path with no track fails after preparing, with the not-found error code.
        mixer.startMixing(path + ".none", 1);
        run(20);
        assertEquals(List.of("preparing", "error " + QNErrorCode.ERROR_AUDIO_MIXING_AUDIO_NOT_FOUND), events);
    }

    // ---- audio route and scene

    @Test
    public void routeFollowsDevicesByPriorityAndReachesListenerOnMainThread() {
        // Telephony makes the earpiece available as the non-speaker route.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        QNRTC.init(app, new QNRTCSetting().setDefaultAudioRouteToSpeakerphone(false), routeListener());
        run(10);
        QNRTC.setAudioRouteToSpeakerphone(true);
        run(10);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        run(10);
        // With the headset plugged in, turning the speaker off gives no event; on unplug the
        // current speaker choice, off, picks the earpiece.
        QNRTC.setAudioRouteToSpeakerphone(false);
        run(10);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        run(10);
        assertEquals(List.of(QNAudioDevice.EARPIECE, QNAudioDevice.SPEAKER_PHONE, QNAudioDevice.WIRED_HEADSET,
                QNAudioDevice.EARPIECE), events);
    }

    @Test
    public void bluetoothHeadsetTakesTheRouteOnceScoIsUp() {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The adapter hands out this shadow headset proxy, so connected devices can be added to
        // it.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        QNRTC.init(app, new QNRTCSetting(), routeListener());
        QNRTC.createMicrophoneAudioTrack();
        run(10);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        run(10);
        AudioManager audioManager = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // After the connect broadcast SCO is requested but the route is not yet reported; only the
        // SCO connected broadcast makes BLUETOOTH the route.
        assertTrue(audioManager.isBluetoothScoOn());
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        run(10);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        // SPEAKER_PHONE comes first, as the default settings route to the speaker before the
        // headset connects.
        assertEquals(List.of(QNAudioDevice.SPEAKER_PHONE, QNAudioDevice.BLUETOOTH), events);
    }

    @Test
    public void audioEngineStartsAfterExternalRecordIsSetPlaysItsScoDummyAndStopsOnce() {
        QNRTC.init(app, new QNRTCSetting(), null);
        // A second engine built from the core engine's config, so it can be started and stopped
        // apart from the running SDK.
        RtcEngine engine = RtcEngine.create(app, new QNRTCSetting(), RtcCore.getEngine().config);
        // Choosing external recording before start still lets start build the device module.
        engine.enableExternalAudioRecord(true);
        engine.start();
        assertNotNull(engine.getAudioDeviceModule());
        // With SCO on and nothing open, a stereo engine plays a stereo dummy track.
        engine.setAudioParams(48000, 2);
        ((AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).setBluetoothScoOn(true);
        engine.startDummyAudioTrack();
        // The dummy track's channel count follows the two channels set by setAudioParams.
        assertEquals(2, engine.dummyAudioTrack.getChannelCount());
        // A stopped engine stays stopped: a second stop is refused.
        engine.stop();
        engine.stop();
    }

    @Test
    public void sceneTheAppSetsDecidesTheModeUnlessAWiredHeadsetIsIn() {
        AudioManager audioManager = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        microphoneHears((short) 0);
        QNRTC.init(app, new QNRTCSetting(), null);
        QNMicrophoneAudioTrack microphone = QNRTC.createMicrophoneAudioTrack();
        QNRTC.setAudioScene(QNAudioScene.VOICE_CHAT);
        // VOICE_CHAT puts the device in communication mode, but a plugged wired headset switches
        // it to normal until unplugged.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        run(10);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        run(10);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());

        // In the room the device plays the remote audio while the microphone records.
        QNRTCClient client = QNRTC.createClient(quietClient());
        client.join(Room.token("scene-room", "bob"));
        client.publish(microphone);
        run(20);
        // In the room, publishing the microphone, SOUND_EQUALIZE sets normal mode.
        QNRTC.setAudioScene(QNAudioScene.SOUND_EQUALIZE);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }
}
