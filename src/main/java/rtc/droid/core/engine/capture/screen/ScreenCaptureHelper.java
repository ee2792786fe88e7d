/*
 * Runs the screen-capture consent flow and builds a screen capturer from its result.
 * requestPermission opens the system consent screen with request code 8000. The host activity must
 * then pass its onActivityResult arguments to onPermissionResult, which stores the grant flag and
 * the result Intent in static fields. createCapturer reads those fields, so it yields a capturer
 * only after a granted result. The static state is shared by every caller in the process.
 */
package rtc.droid.core.engine.capture.screen;

import rtc.droid.util.RtcLogger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import org.britevel.ScreenCapturerAndroid;
import org.britevel.VideoCapturer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final public class ScreenCaptureHelper {

    public static boolean permissionGranted = false;
    public static Intent permissionData = null;

    public static void requestPermission(Activity activity) {
        Application app = activity.getApplication();
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) app.getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(
                mediaProjectionManager.createScreenCaptureIntent(), 8000);
    }

    public static boolean onPermissionResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 8000) {
            return permissionGranted;
        }
        // A later denial clears the grant flag but leaves the earlier permissionData in place;
        // createCapturer still refuses, because it checks only the flag.
        permissionGranted = (resultCode == Activity.RESULT_OK);
        if (permissionGranted) {
            permissionData = data;
        }
        return permissionGranted;
    }

    public static VideoCapturer createCapturer() {
        if (!permissionGranted) {
            RtcLogger.error("ScreenCapture", "User didn\'t approve permission to screen capture.");
            return null;
        }
        return new ScreenCapturerAndroid(permissionData,
                new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        RtcLogger.info("ScreenCapture", "Screen capture stopped.");
                    }
        });
    }
}
