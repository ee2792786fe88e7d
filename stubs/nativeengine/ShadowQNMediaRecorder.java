// Stand-in for the native engine's media recorder behind QNMediaRecorder.
package nativeengine;

import com.qiniu.droid.rtc.QNMediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QNMediaRecorder.class)
public class ShadowQNMediaRecorder {
}
