// Stand-in for the native engine library's core: the handles Java holds and the engine-wide state.
package nativeengine;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.PeerConnectionFactoryUtils;

import org.britevel.audio.JavaAudioDeviceModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Engine {
    public static final String VERSION = "6.2.0";

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();

    public static PeerConnectionFactoryUtils factoryUtils;
    /** The audio device the engine drives, handed over when the factory asks for its handle. */
    public static JavaAudioDeviceModule audioDevice;
    public static final List<PlatformEvent.PlatformEventType> recordedEvents = new ArrayList<>();
    public static final List<PlatformEvent.EventSDKError> recordedErrors = new ArrayList<>();

    private Engine() {
    }

    public static long put(Object object) {
        long handle = nextHandle.getAndIncrement();
        objects.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(long handle) {
        return (T) objects.get(handle);
    }

    public static <T> List<T> all(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object object : objects.values()) {
            if (type.isInstance(object)) {
                list.add(type.cast(object));
            }
        }
        return list;
    }

    public static void remove(long handle) {
        objects.remove(handle);
    }

    /** Native threads answer through the main looper, as the engine's callback thread would. */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
