/*
 * Wraps a native RTC client handle and forwards room, publish/subscribe, messaging,
 * live-streaming, media-relay and statistics calls to static native methods, passing the handle as
 * the first argument. Every method except setRemoteTracksMixedAudioListener goes through
 * checkNativeHandle, so once destroy() has zeroed the handle, calls log a warning and either do
 * nothing or return a fallback such as DISCONNECTED, an empty list or map, or null. Live-streaming
 * events from native code pass through a wrapper that reposts them onto the main looper. The
 * live-streaming start, stop and track methods check their arguments in Java first and report bad
 * ones through that wrapper when one exists. Listener registrations keep native handles in fields
 * that destroy() releases before it destroys the client.
 */
package com.qiniu.droid.rtc;

import app.rtc.manager.RtcCore;
import rtc.droid.core.engine.api.RtcClientApi;
import rtc.droid.util.RtcLogger;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RTC 房间管理类
 */
public class QNRTCClient implements RtcClientApi
{
    /**
     * Tag passed to every RtcLogger call in this class.
     */
    public static final String TAG = "QNRTCClient";

    /**
     * Opaque native handle passed first to every native call; it is nonzero from construction
     * until destroy() sets it to 0, after which checkNativeHandle rejects all further calls.
     */
    public long nativeClient;
    /**
     * Handle returned by nativeSetLiveStreamingListener; 0 means nothing is registered, and
     * destroy() uses it to unregister before destroying the client.
     */
    public long nativeLiveStreamingListener;
    /**
     * Java wrapper registered with native code, created on the first setLiveStreamingListener
     * call; later calls only swap the user listener inside it. It is also the target for argument
     * errors raised in Java by the live-streaming methods.
     */
    public QNLiveStreamingListenerWrapper mLiveStreamingListener;
    /**
     * Handle of the current native network-quality registration, 0 when none;
     * setNetworkQualityListener replaces it and destroy() releases it.
     */
    public long nativeNetworkQualityListener;

    /**
     * Accepts only a nonzero handle, so every successfully built instance starts in the valid
     * state that checkNativeHandle tests for.
     */
    public QNRTCClient(long nativeClient)
    {
        if (nativeClient != 0)
        {
            this.nativeClient = nativeClient;
            RtcLogger.info(TAG, "QNRTCClient " + nativeClient);
        } else
        {
            // A zero handle means the native side could not create a client, so construction fails
            // here rather than producing an object whose every call would be skipped.
            throw new RuntimeException("Failed to create nativeClient!");
        }
    }

    /**
     * Gate used by the forwarding methods: returns true for a nonzero handle; otherwise it logs a
     * warning naming this instance and returns false, and the caller skips its native call.
     */
    private boolean checkNativeHandle()
    {
        if (nativeClient == 0)
        {
            RtcLogger.warn(TAG, "Invalid native handle " + this + "; check !!!");
            return false;
        }
        return true;
    }

    /**
     * 设置是否自动订阅
     *
     * @param enable 是否自动订阅
     */
    public void setAutoSubscribe(boolean enable)
    {
        if (checkNativeHandle())
        {
            nativeSetAutoSubscribe(nativeClient, enable);
        }
    }

    public native static void nativeSetAutoSubscribe(long nativeClient, boolean enable);

    /**
     * 设置客户端当前角色
     *
     * @param role BROADCASTER：参与通话
     *             AUDIENCE：观看直播
     */
    public void setClientRole(QNClientRole role, QNClientRoleResultCallback callback)
    {
        if (checkNativeHandle())
        {
            nativeSetClientRole(nativeClient, role, callback);
        }
    }

    public native static void nativeSetClientRole(long nativeClient, QNClientRole role, QNClientRoleResultCallback callback);

    /**
     * 加入房间
     *
     * @param token 客户端凭证
     */
    public void join(String token)
    {
        // Delegates with a null userData, so both join overloads reach nativeJoin through the same
        // handle check.
        join(token, null);
    }

    /**
     * 加入房间
     *
     * @param roomToken 客户端凭证
     */
    public void join(String roomToken, String userData)
    {
        if (checkNativeHandle())
        {
            nativeJoin(nativeClient, roomToken, userData);
        }
    }

    public native static void nativeJoin(long nativeClient, String roomToken, String userData);

    /**
     * 离开房间
     */
    public void leave()
    {
        if (checkNativeHandle())
        {
            nativeLeave(nativeClient);
        }
    }

    public native static void nativeLeave(long nativeClient);

    /**
     * 发布本地音视频 Track
     *
     * @param tracks 待发布的各音视频 Track
     */
    public void publish(QNLocalTrack... tracks)
    {
        // Copies the varargs array into a new ArrayList before forwarding. Calling with no tracks
        // still forwards an empty list, and the callback passed on is null.
        publish(null, new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * 发布本地音视频 Track
     *
     * @param tracks 待发布的各音视频 Track
     */
    public void publish(List<QNLocalTrack> tracks)
    {
        publish(null, tracks);
    }

    public void publish(QNPublishResultCallback callback, QNLocalTrack... tracks)
    {
        publish(callback, new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * Common path for all four publish overloads; the List versions pass the caller's list itself,
     * not a copy.
     */
    public void publish(QNPublishResultCallback callback, List<QNLocalTrack> tracks)
    {
        if (checkNativeHandle())
        {
            nativePublish(nativeClient, tracks, callback);
        }
    }

    public native static void nativePublish(long nativeClient, List<QNLocalTrack> tracks, QNPublishResultCallback callback);

    /**
     * 取消发布本地音视频 Track
     *
     * @param tracks 待取消发布的各音视频 Track
     */
    public void unpublish(QNLocalTrack... tracks)
    {
        // Like publish, the varargs form copies the tracks into a new ArrayList; subscribe and
        // unsubscribe below follow the same pattern.
        unpublish(new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * 取消发布本地音视频 Track
     *
     * @param tracks 待取消发布的各音视频 Track
     */
    public void unpublish(List<QNLocalTrack> tracks)
    {
        if (checkNativeHandle())
        {
            nativeUnPublish(nativeClient, tracks);
        }
    }

    public native static void nativeUnPublish(long nativeClient, List<QNLocalTrack> tracks);

    /**
     * 订阅各远端用户音视频 Track
     *
     * @param tracks 待订阅的远端用户音视频 Track
     */
    public void subscribe(QNRemoteTrack... tracks)
    {
        subscribe(new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * 订阅各远端用户音视频 Track
     *
     * @param tracks 待订阅的远端用户音视频 Track
     */
    public void subscribe(List<QNRemoteTrack> tracks)
    {
        if (checkNativeHandle())
        {
            nativeSubscribe(nativeClient, tracks);
        }
    }

    public native static void nativeSubscribe(long nativeClient, List<QNRemoteTrack> tracks);

    /**
     * 取消订阅各远端用户音视频 Track
     *
     * @param tracks 待取消订阅的远端用户音视频 Track
     */
    public void unsubscribe(QNRemoteTrack... tracks)
    {
        unsubscribe(new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * 取消订阅各远端用户音视频 Track
     *
     * @param tracks 待取消订阅的远端用户音视频 Track
     */
    public void unsubscribe(List<QNRemoteTrack> tracks)
    {
        if (checkNativeHandle())
        {
            nativeUnSubscribe(nativeClient, tracks);
        }
    }

    public native static void nativeUnSubscribe(long nativeClient, List<QNRemoteTrack> tracks);

    public void sendMessage(String userID, String content)
    {
        // Wraps the single user ID in an immutable one-element list and passes a null group name
        // to the general form.
        sendMessage(Collections.singletonList(userID), null, content);
    }

    public void sendMessage(List<String> userIDList, String groupName, String content)
    {
        if (checkNativeHandle())
        {
            nativeSendMessage(nativeClient, userIDList, groupName, content);
        }
    }

    public native static void nativeSendMessage(long nativeClient, List<String> userIDList, String groupName, String content);

    public QNConnectionState getConnectionState()
    {
        if (checkNativeHandle())
        {
            return nativeGetConnectionState(nativeClient);
        }
        // Fallback used once the handle is 0, e.g. after destroy().
        return QNConnectionState.DISCONNECTED;
    }

    public native static QNConnectionState nativeGetConnectionState(long nativeClient);

    /**
     * The first call creates the main-thread wrapper and registers it with native code; later
     * calls only replace the user listener inside it. Passing null therefore mutes callbacks but
     * keeps the native registration. After destroy() the method does nothing.
     */
    public void setLiveStreamingListener(QNLiveStreamingListener listener)
    {
        if (checkNativeHandle())
        {
            if (mLiveStreamingListener == null)
            {
                // 创建 wrapper
                mLiveStreamingListener = new QNLiveStreamingListenerWrapper(new Handler(Looper.getMainLooper()));

                // 创建 native wrapper
                nativeLiveStreamingListener = nativeSetLiveStreamingListener(nativeClient, mLiveStreamingListener);
            }

            // Runs on every call, including the first, so the user listener is set right after
            // registration.
            mLiveStreamingListener.setListener(listener);
        }
    }

    public native static long nativeSetLiveStreamingListener(long nativeClient, QNLiveStreamingListener listener);

    public native static void nativeUnSetLiveStreamingListener(long nativeClient, long nativeListener);

    /**
     * Checks run in a fixed order: a null config reports an error with an empty stream ID; a
     * config with neither audio nor video track reports one with the config's stream ID; only then
     * is the handle checked. Errors are raised only if a wrapper exists and reach the user
     * asynchronously through the main handler.
     */
    public void startLiveStreaming(QNDirectLiveStreamingConfig config)
    {
        if (config == null)
        {
            RtcLogger.warn(TAG, "QNDirectLiveStreamingConfig can not be null");
            if (mLiveStreamingListener != null)
            {
                QNLiveStreamingErrorInfo info = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START,
                        QNErrorCode.ERROR_INVALID_PARAMETER,
                        "Start live streaming failed because config is null.");
                mLiveStreamingListener.onError("", info);
            }
            return;
        }

        // A config with only an audio track, or only a video track, passes; only the case with
        // both null is rejected.
        if (config.getAudioTrack() == null && config.getVideoTrack() == null)
        {
            RtcLogger.warn(TAG, "skip startLiveStreaming, QNDirectLiveStreamingConfig must contain one track at least");
            if (mLiveStreamingListener != null)
            {
                QNLiveStreamingErrorInfo info = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START,
                        QNErrorCode.ERROR_INVALID_PARAMETER,
                        "Start live streaming failed because audio and video tracks are both null.");
                mLiveStreamingListener.onError(config.getStreamID(), info);
            }
            return;
        }

        if (checkNativeHandle())
        {
            nativeStartDirectStreaming(nativeClient, config);
        }
    }

    public native static void nativeStartDirectStreaming(long nativeClient, QNDirectLiveStreamingConfig config);

    /**
     * The transcoding form checks only for a null config and does not check tracks.
     */
    public void startLiveStreaming(QNTranscodingLiveStreamingConfig config)
    {
        if (config == null)
        {
            RtcLogger.warn(TAG, "QNTranscodingLiveStreamingConfig can not be null");
            if (mLiveStreamingListener != null)
            {
                QNLiveStreamingErrorInfo info = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START,
                        QNErrorCode.ERROR_INVALID_PARAMETER,
                        "Start live streaming failed because config is null.");
                mLiveStreamingListener.onError("", info);
            }
            return;
        }
        if (checkNativeHandle())
        {
            nativeStartTranscodingStreaming(nativeClient, config);
        }
    }

    public native static void nativeStartTranscodingStreaming(long nativeClient, QNTranscodingLiveStreamingConfig config);

    /**
     * Same pattern as start, but errors carry Type.STOP.
     */
    public void stopLiveStreaming(QNDirectLiveStreamingConfig config)
    {
        if (config == null)
        {
            RtcLogger.warn(TAG, "QNDirectLiveStreamingConfig can not be null");
            if (mLiveStreamingListener != null)
            {
                QNLiveStreamingErrorInfo info = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.STOP,
                        QNErrorCode.ERROR_INVALID_PARAMETER,
                        "Stop live streaming failed because config is null.");
                mLiveStreamingListener.onError("", info);
            }
            return;
        }

        if (checkNativeHandle())
        {
            nativeStopDirectStreaming(nativeClient, config);
        }
    }

    public native static void nativeStopDirectStreaming(long nativeClient, QNDirectLiveStreamingConfig config);

    public void stopLiveStreaming(QNTranscodingLiveStreamingConfig config)
    {
        if (config == null)
        {
            RtcLogger.warn(TAG, "QNTranscodingLiveStreamingConfig can not be null");
            if (mLiveStreamingListener != null)
            {
                QNLiveStreamingErrorInfo info = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.STOP,
                        QNErrorCode.ERROR_INVALID_PARAMETER,
                        "Stop live streaming failed because config is null.");
                mLiveStreamingListener.onError("", info);
            }
            return;
        }

        if (checkNativeHandle())
        {
            nativeStopTranscodingStreaming(nativeClient, config);
        }
    }

    public native static void nativeStopTranscodingStreaming(long nativeClient, QNTranscodingLiveStreamingConfig config);

    /**
     * A null or empty track list raises an UPDATE error for the given stream ID and skips native
     * code; unlike the remove form, nothing is logged. A non-empty list is forwarded as given.
     */
    public void setTranscodingLiveStreamingTracks(String streamID, List<QNTranscodingLiveStreamingTrack> transcodingTracks)
    {
        if (transcodingTracks == null || transcodingTracks.isEmpty())
        {
            if (mLiveStreamingListener != null)
            {
                QNLiveStreamingErrorInfo info = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE,
                        QNErrorCode.ERROR_INVALID_PARAMETER,
                        "Update live streaming tracks failed because transcodingTracks is invalid.");
                mLiveStreamingListener.onError(streamID, info);
            }
            return;
        }

        if (checkNativeHandle())
        {
            nativeSetTranscodingTracks(nativeClient, streamID, transcodingTracks);
        }
    }

    public native static void nativeSetTranscodingTracks(long nativeClient, String streamID, List<QNTranscodingLiveStreamingTrack> transcodingTracks);

    /**
     * Same checks as setTranscodingLiveStreamingTracks, but a warning is also logged before the
     * UPDATE error.
     */
    public void removeTranscodingLiveStreamingTracks(String streamID, List<QNTranscodingLiveStreamingTrack> transcodingTracks)
    {
        if (transcodingTracks == null || transcodingTracks.isEmpty())
        {
            RtcLogger.warn(TAG, "skip removeTranscodingLiveStreamingTracks, dummy parameters");
            if (mLiveStreamingListener != null)
            {
                QNLiveStreamingErrorInfo info = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE,
                        QNErrorCode.ERROR_INVALID_PARAMETER,
                        "Update live streaming tracks failed because transcodingTracks is invalid.");
                mLiveStreamingListener.onError(streamID, info);
            }
            return;
        }

        if (checkNativeHandle())
        {
            nativeRemoveTranscodingTracks(nativeClient, streamID, transcodingTracks);
        }
    }

    public native static void nativeRemoveTranscodingTracks(long nativeClient, String streamID, List<QNTranscodingLiveStreamingTrack> transcodingTracks);

    /**
     * This goes straight to the static RtcCore.setMixedAudioListener without the handle check, so it works
     * even before or after destroy(). The listener applies across the whole process, not to this
     * client only.
     */
    public void setRemoteTracksMixedAudioListener(QNAudioFrameListener listener)
    {
        RtcCore.setMixedAudioListener(listener);
    }

    /**
     * After destroy() each call returns a fresh empty list instead of null.
     */
    public List<QNTrack> getPublishedTracks()
    {
        if (checkNativeHandle())
        {
            return nativeGetPublishedTracks(nativeClient);
        }
        return new ArrayList<>();
    }

    public native static List<QNTrack> nativeGetPublishedTracks(long nativeClient);

    public QNRemoteUser getRemoteUser(String userId)
    {
        if (checkNativeHandle())
        {
            return nativeGetRemoteUser(nativeClient, userId);
        }
        // Null here only signals an invalid handle.
        return null;
    }

    public native static QNRemoteUser nativeGetRemoteUser(long nativeClient, String userID);

    public List<QNRemoteUser> getRemoteUsers()
    {
        if (checkNativeHandle())
        {
            return nativeGetRemoteUsers(nativeClient);
        }
        return new ArrayList<>();
    }

    public native static List<QNRemoteUser> nativeGetRemoteUsers(long nativeClient);

    /**
     * Any previous native registration is released before a new one is made. Without this, the old
     * handle would be overwritten and never unregistered, since destroy() only releases the one in
     * the field. A null listener just clears the current registration.
     */
    public void setNetworkQualityListener(QNNetworkQualityListener listener)
    {
        if (checkNativeHandle())
        {
            if (nativeNetworkQualityListener != 0)
            {
                nativeUnSetNetworkQualityListener(nativeClient, nativeNetworkQualityListener);
                nativeNetworkQualityListener = 0;
            }
            if (listener != null)
            {
                // The returned handle is kept so that the next call, or destroy(), can unregister
                // it.
                nativeNetworkQualityListener = nativeSetNetworkQualityListener(nativeClient, listener);
            }
        }
    }

    public native static long nativeSetNetworkQualityListener(long nativeClient, QNNetworkQualityListener listener);

    public native static void nativeUnSetNetworkQualityListener(long nativeClient, long nativeNetworkQualityListener);

    public Map<String, QNNetworkQuality> getUserNetworkQuality()
    {
        if (checkNativeHandle())
        {
            // The native method returns a raw Map that is handed back under the typed signature
            // without any check; the same holds for the four stats getters below.
            return nativeGetUserNetworkQuality(nativeClient);
        }
        return new HashMap<>();
    }

    public native static Map nativeGetUserNetworkQuality(long nativeClient);

    public Map<String, QNRemoteVideoTrackStats> getRemoteVideoTrackStats()
    {
        if (checkNativeHandle())
        {
            return nativeGetRemoteVideoTrackStats(nativeClient);
        }
        return new HashMap<>();
    }

    public native static Map nativeGetRemoteVideoTrackStats(long nativeClient);

    public Map<String, QNRemoteAudioTrackStats> getRemoteAudioTrackStats()
    {
        if (checkNativeHandle())
        {
            return nativeGetRemoteAudioTrackStats(nativeClient);
        }
        return new HashMap<>();
    }

    public native static Map nativeGetRemoteAudioTrackStats(long nativeClient);

    public Map<String, List<QNLocalVideoTrackStats>> getLocalVideoTrackStats()
    {
        if (checkNativeHandle())
        {
            return nativeGetLocalVideoTrackStats(nativeClient);
        }
        return new HashMap<>();
    }

    public native static Map nativeGetLocalVideoTrackStats(long nativeClient);

    public Map<String, QNLocalAudioTrackStats> getLocalAudioTrackStats()
    {
        if (checkNativeHandle())
        {
            return nativeGetLocalAudioTrackStats(nativeClient);
        }
        return new HashMap<>();
    }

    public native static Map nativeGetLocalAudioTrackStats(long nativeClient);

    /**
     * The media-relay start, update and stop methods pass the configuration and callback to native
     * code unchanged, with no null check.
     */
    public void startMediaRelay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback)
    {
        if (checkNativeHandle())
        {
            nativeStartMediaRelay(nativeClient, configuration, callback);
        }
    }

    public native static void nativeStartMediaRelay(long nativeClient, QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback);

    public void updateMediaRelay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback)
    {
        if (checkNativeHandle())
        {
            nativeUpdateMediaRelay(nativeClient, configuration, callback);
        }
    }

    public native static void nativeUpdateMediaRelay(long nativeClient, QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback);

    public void stopMediaRelay(QNMediaRelayResultCallback callback)
    {
        if (checkNativeHandle())
        {
            nativeStopMediaRelay(nativeClient, callback);
        }
    }

    public native static void nativeStopMediaRelay(long nativeClient, QNMediaRelayResultCallback callback);

    public void enableAudioVolumeIndication(int interval)
    {
        if (checkNativeHandle())
        {
            // The interval is forwarded as given, with no range check in Java.
            nativeEnableAudioVolumeIndication(nativeClient, interval);
        }
    }

    public native static void nativeEnableAudioVolumeIndication(long nativeClient, int interval);

    /**
     * Teardown order: the live-streaming registration is released, the wrapper is dropped, the
     * network-quality registration is released, and only then is the client destroyed. The
     * listener releases must come first because they still need the valid handle. A second call
     * finds the handle at 0 and only logs.
     */
    public void destroy()
    {
        if (checkNativeHandle())
        {
            if (nativeLiveStreamingListener != 0)
            {
                nativeUnSetLiveStreamingListener(nativeClient, nativeLiveStreamingListener);
                nativeLiveStreamingListener = 0;
            }
            // Callbacks already posted to the main handler still run, because each reads the
            // wrapper's own user listener, which is not cleared here.
            mLiveStreamingListener = null;

            if (nativeNetworkQualityListener != 0)
            {
                nativeUnSetNetworkQualityListener(nativeClient, nativeNetworkQualityListener);
                nativeNetworkQualityListener = 0;
            }

            nativeDestroy(nativeClient);
            // Zeroing the handle turns every later method into a logged no-op or a fallback
            // return.
            nativeClient = 0;
        }
        RtcLogger.info(TAG, "destroy");
    }

    public native static void nativeDestroy(long nativeClient);

    /**
     * Adapter that native code calls for live-streaming events: each of the four callbacks posts
     * to the main handler, and the user listener is read only when the post runs. A listener set
     * between post and run therefore receives the event, and a null listener drops it.
     */
    private static class QNLiveStreamingListenerWrapper implements QNLiveStreamingListener
    {
        /**
         * Handler built on the main looper by setLiveStreamingListener; it decides the thread for
         * all user callbacks.
         */
        public final Handler mMainHandler;
        /**
         * Replaced by setListener at any time; may be null.
         */
        public QNLiveStreamingListener mUserListener;

        public QNLiveStreamingListenerWrapper(Handler mainHandler)
        {
            mMainHandler = mainHandler;
        }

        public void setListener(QNLiveStreamingListener listener)
        {
            mUserListener = listener;
        }

        @Override
        public void onStarted(final String streamID)
        {
            // The listener is copied to a local so the null check and the call use the same
            // reference even if setListener runs meanwhile.
            mMainHandler.post(() -> {
                QNLiveStreamingListener listener = mUserListener;
                if (listener != null)
                {
                    listener.onStarted(streamID);
                }
            });
        }

        @Override
        public void onStopped(final String streamID)
        {
            mMainHandler.post(() -> {
                QNLiveStreamingListener listener = mUserListener;
                if (listener != null)
                {
                    listener.onStopped(streamID);
                }
            });
        }

        @Override
        public void onTranscodingTracksUpdated(final String streamID)
        {
            mMainHandler.post(() -> {
                QNLiveStreamingListener listener = mUserListener;
                if (listener != null)
                {
                    listener.onTranscodingTracksUpdated(streamID);
                }
            });
        }

        @Override
        public void onError(final String streamID, final QNLiveStreamingErrorInfo errorInfo)
        {
            mMainHandler.post(() -> {
                QNLiveStreamingListener listener = mUserListener;
                if (listener != null)
                {
                    listener.onError(streamID, errorInfo);
                }
            });
        }
    }
}
