// Stand-in for the native engine's CDN streaming client behind QNCDNStreamingClient.
package nativeengine;

import com.qiniu.droid.rtc.QNCDNStreamingClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QNCDNStreamingClient.class)
public class ShadowQNCDNStreamingClient {
    @Implementation
    protected static void nativeDestroy(long nativeClient) {
        Engine.remove(nativeClient);
    }
}
