// Stand-in for the WebRTC-style Camera2Enumerator: only its check whether the host's cameras support the Camera2 API.
package org.britevel;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

public class Camera2Enumerator {

    /**
     * False when a camera of the host's CameraManager runs at the LEGACY hardware level, or the
     * cameras cannot be read.
     */
    public static boolean isSupported(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Integer level = cameraManager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level != null && level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
        } catch (CameraAccessException e) {
            Logging.e("Camera2Enumerator", "Camera access failed: " + e);
            return false;
        }
        return true;
    }
}
