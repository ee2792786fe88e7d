// Stand-in for the native engine's media recorder behind QNMediaRecorder.
package nativeengine;

import com.qiniu.droid.rtc.QNMediaRecorder;
import com.qiniu.droid.rtc.QNMediaRecorderConfig;
import com.qiniu.droid.rtc.QNMediaRecorderListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QNMediaRecorder.class)
public class ShadowQNMediaRecorder {
    @Implementation
    protected static long nativeSetMediaRecorderListener(long nativeRecorder, QNMediaRecorderListener recorderListener) {
        Recorders.Recorder.of(nativeRecorder).listener = recorderListener;
        return Engine.put(recorderListener);
    }

    @Implementation
    protected static void nativeUnSetMediaRecorderListener(long nativeRecorder, long nativeRecorderListener) {
        Recorders.Recorder recorder = Recorders.Recorder.of(nativeRecorder);
        if (recorder.listener == Engine.get(nativeRecorderListener)) {
            recorder.listener = null;
        }
        Engine.remove(nativeRecorderListener);
    }

    @Implementation
    protected static int nativeStartRecording(long nativeRecorder, QNMediaRecorderConfig config) {
        return Recorders.Recorder.of(nativeRecorder).start(config);
    }

    @Implementation
    protected static int nativeStopRecording(long nativeRecorder) {
        return Recorders.Recorder.of(nativeRecorder).stop();
    }

    @Implementation
    protected static void nativeDestroy(long nativeRecorder) {
        Recorders.Recorder.of(nativeRecorder).destroy();
    }
}
