/*
 * Lists the render modes. Each constant carries the string that QNTranscodingLiveStreamingTrack
 * writes as stretchMode, so FILL is sent as scaleToFit.
 */
package com.qiniu.droid.rtc;

public enum QNRenderMode {
    FILL("scaleToFit"), ASPECT_FILL("aspectFill"), ASPECT_FIT("aspectFit");

    public final String mode;

    QNRenderMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }
}
