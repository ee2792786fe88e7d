/*
 * Puts screen capture behind an API level check and the Android permission flow. requestPermission
 * checks support and then hands the activity to ScreenCaptureHelper, and checkActivityResult
 * passes the activity result back to the same helper. Every static method first reports an
 * APIFired platform event to the native layer and only then does its work.
 */
package com.qiniu.droid.rtc;

import rtc.droid.core.engine.capture.screen.ScreenCaptureHelper;
import rtc.droid.util.RtcLogger;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;

public interface QNScreenVideoTrack extends QNLocalVideoTrack {
    String TAG = "QNScreenVideoTrack";
    int SCREEN_CAPTURE_PERMISSION_REQUEST_CODE = 8000;

    static boolean requestPermission(Activity activity) {
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.RequestPermission));
        // isScreenCaptureSupported sends its own APIFired event, so one requestPermission call
        // reports two events.
        if (QNScreenVideoTrack.isScreenCaptureSupported()) {
            ScreenCaptureHelper.requestPermission(activity);
            return true;
        } else {
            // On an unsupported device nothing is requested, and the false return is the caller's
            // only signal besides this log line.
            RtcLogger.error(TAG, "OS API < 21, unable to use screen capture");
            return false;
        }
    }

    static boolean isScreenCaptureSupported() {
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.IsScreenCaptureSupported));
        // LOLLIPOP is API level 21. Below it this returns false without any error.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    static boolean checkActivityResult(int requestCode, int resultCode, Intent data) {
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.CheckActivityResult));
        // The helper decides the result from the request code, the result code and the intent, so
        // pass in the values received in onActivityResult unchanged.
        return ScreenCaptureHelper.onPermissionResult(requestCode, resultCode, data);
    }
}
