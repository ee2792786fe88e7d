// Stand-in for the native engine's log writer and log upload.
package nativeengine;

import com.qiniu.droid.rtc.QNLogConfig;
import com.qiniu.droid.rtc.QNUploadLogResultCallback;

final class Logs {
    private Logs() {
    }

    static void setConfig(QNLogConfig config) {
        Engine.logConfig = config;
    }

    static void upload(String desc, QNUploadLogResultCallback callback) {
    }
}
