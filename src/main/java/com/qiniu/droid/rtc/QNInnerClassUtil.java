/*
 * Static helpers that build QNRTCClient, QNCDNStreamingClient, QNAudioMixer and QNMediaRecorder
 * objects from native handles or arguments, and tear them down by calling their destroy methods.
 */
package com.qiniu.droid.rtc;

public class QNInnerClassUtil {

    public static QNRTCClient innerCreateRTCClient(long nativeClient) {
        return new QNRTCClient(nativeClient);
    }

    public static void innerDestroyClient(QNRTCClient qnrtcClient) {
        qnrtcClient.destroy();
    }

    /**
     * Does the same as innerDestroyCDNClient; both just call destroy.
     */
    public static void innerDestroyClient(QNCDNStreamingClient cdnClient) {
        cdnClient.destroy();
    }

    public static QNCDNStreamingClient innerCreateCDNClient(long nativeClient) {
        return new QNCDNStreamingClient(nativeClient);
    }

    public static void innerDestroyCDNClient(QNCDNStreamingClient cdnClient) {
        cdnClient.destroy();
    }

    public static QNAudioMixer innerCreateAudioMixer(String tag, QNAudioMixerListener listener) {
        return new QNAudioMixer(tag, listener);
    }

    public static QNMediaRecorder innerCreateMediaRecorder(long nativeHandle) {
        return new QNMediaRecorder(nativeHandle);
    }

    public static void innerDestroyMediaRecorder(QNMediaRecorder mediaRecorder) {
        mediaRecorder.destroy();
    }
}
