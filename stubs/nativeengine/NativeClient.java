// Stand-in for the native engine's room client: connection, publishing and subscriptions in a Room; live streams, media relay, network quality, volume indication and statistics.
package nativeengine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.qiniu.droid.rtc.QNAudioVolumeInfo;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNClientMode;
import com.qiniu.droid.rtc.QNClientRole;
import com.qiniu.droid.rtc.QNClientRoleResultCallback;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.QNLiveStreamingErrorInfo;
import com.qiniu.droid.rtc.QNLiveStreamingListener;
import com.qiniu.droid.rtc.QNLocalAudioTrackStats;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNLocalVideoTrackStats;
import com.qiniu.droid.rtc.QNMediaRelayConfiguration;
import com.qiniu.droid.rtc.QNMediaRelayInfo;
import com.qiniu.droid.rtc.QNMediaRelayResultCallback;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNNetworkGrade;
import com.qiniu.droid.rtc.QNNetworkQuality;
import com.qiniu.droid.rtc.QNNetworkQualityListener;
import com.qiniu.droid.rtc.QNPublishResultCallback;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteAudioTrackStats;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteUser;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNRemoteVideoTrackStats;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.room.RemotePeer;
import com.qiniu.droid.rtc.track.RemoteAudioTrackImpl;
import com.qiniu.droid.rtc.track.RemoteTrackImpl;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;
import com.qiniu.droid.rtc.track.TrackImpl;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NativeClient {
    public final long handle;
    final QNRTCClientConfig config;
    final QNClientEventListener listener;
    QNConnectionState state = QNConnectionState.DISCONNECTED;
    QNClientRole role;
    boolean autoSubscribe = true;
    Room room;
    String userId;
    final List<NativeTrack> published = new ArrayList<>();
    final Map<String, RemotePeer> peers = new LinkedHashMap<>();
    /** This client's view of the other users' tracks, by track id. */
    final Map<String, NativeTrack> remoteTracks = new LinkedHashMap<>();

    NativeClient(QNRTCClientConfig config, QNClientEventListener listener) {
        this.config = config == null ? new QNRTCClientConfig() : config;
        this.listener = listener;
        this.role = this.config.getRole();
        handle = Engine.put(this);
    }

    public static NativeClient of(long handle) {
        return Engine.get(handle);
    }

    private void setState(QNConnectionState newState, QNConnectionDisconnectedInfo info) {
        state = newState;
        listener.onConnectionStateChanged(newState, info);
    }

    void join(String token, String userData) {
        synchronized (Room.class) {
            if (state != QNConnectionState.DISCONNECTED) {
                return;
            }
            setState(QNConnectionState.CONNECTING, null);
            JSONObject claims;
            try {
                claims = Room.parseToken(token);
            } catch (Room.TokenException e) {
                setState(QNConnectionState.DISCONNECTED, new QNConnectionDisconnectedInfo(
                        QNConnectionDisconnectedInfo.Reason.ERROR, e.code, e.getMessage()));
                return;
            }
            Room target = Room.get(claims.optString("roomName"));
            String user = claims.optString("userId");
            if (target.members.containsKey(user)) {
                setState(QNConnectionState.DISCONNECTED, new QNConnectionDisconnectedInfo(
                        QNConnectionDisconnectedInfo.Reason.ERROR, QNErrorCode.ERROR_PLAYER_ALREADY_EXIST,
                        user + " is already in room " + target.name));
                return;
            }
            room = target;
            userId = user;
            room.members.put(userId, new Room.Member(userId, userData, this));
            setState(QNConnectionState.CONNECTED, null);
            RemoteMedia.startPlayout();
            for (Room.Member member : room.others(userId)) {
                onUserJoined(member);
                if (!member.tracks.isEmpty()) {
                    onUserPublished(member, member.tracks);
                }
            }
        }
    }

    void leave() {
        synchronized (Room.class) {
            timers.removeCallbacksAndMessages(null);
            if (room == null) {
                return;
            }
            // Leaving the room ends the relay and the live streams.
            if (relayRooms != null) {
                endRelay();
            }
            streams.clear();
            for (NativeTrack track : published) {
                track.trackId = "";
                track.onUnpublished();
            }
            published.clear();
            room.remove(userId);
            for (RemotePeer peer : peers.values()) {
                peer.destroy();
            }
            peers.clear();
            for (NativeTrack track : remoteTracks.values()) {
                destroyRemote((RemoteTrackImpl) track.impl);
            }
            remoteTracks.clear();
            room = null;
            RemoteMedia.stopPlayout();
            setState(QNConnectionState.DISCONNECTED, new QNConnectionDisconnectedInfo(
                    QNConnectionDisconnectedInfo.Reason.LEAVE, QNErrorCode.SUCCESS, "left the room"));
        }
    }

    void publish(List<QNLocalTrack> tracks, QNPublishResultCallback callback) {
        synchronized (Room.class) {
            if (state != QNConnectionState.CONNECTED) {
                fail(callback, QNErrorCode.ERROR_INVALID_STATE, "publish before the room is connected");
                return;
            }
            if (config.getMode() == QNClientMode.LIVE && role == QNClientRole.AUDIENCE) {
                fail(callback, QNErrorCode.ERROR_INVALID_CLIENT_ROLE, "an audience can not publish");
                return;
            }
            if (tracks == null || tracks.isEmpty()) {
                fail(callback, QNErrorCode.ERROR_INVALID_PARAMETER, "no track to publish");
                return;
            }
            List<NativeTrack> nativeTracks = new ArrayList<>();
            for (QNLocalTrack track : tracks) {
                NativeTrack nativeTrack = NativeTrack.of(((TrackImpl) track).getNativeTrack());
                if (nativeTrack == null) {
                    fail(callback, QNErrorCode.ERROR_PUBLISH_TRACK_FAILED, "track " + track + " is destroyed");
                    return;
                }
                nativeTracks.add(nativeTrack);
            }
            Room.Member me = room.members.get(userId);
            List<Room.PublishedTrack> added = new ArrayList<>();
            for (NativeTrack nativeTrack : nativeTracks) {
                if (published.contains(nativeTrack)) {
                    continue;
                }
                Room.PublishedTrack roomTrack = new Room.PublishedTrack(userId, nativeTrack.tag, nativeTrack.video);
                roomTrack.muted = nativeTrack.muted;
                roomTrack.multiProfile = nativeTrack.multiProfile;
                nativeTrack.trackId = roomTrack.trackId;
                nativeTrack.userId = userId;
                nativeTrack.publishedAtMs = SystemClock.uptimeMillis();
                nativeTrack.bytesSent = 0;
                nativeTrack.framesSent = 0;
                published.add(nativeTrack);
                added.add(roomTrack);
                nativeTrack.onPublished();
            }
            me.tracks.addAll(added);
            if (callback != null) {
                Engine.post(callback::onPublished);
            }
        }
    }

    void unpublish(List<QNLocalTrack> tracks) {
        synchronized (Room.class) {
            if (room == null || tracks == null) {
                return;
            }
            for (QNLocalTrack track : tracks) {
                unpublish(NativeTrack.of(((TrackImpl) track).getNativeTrack()));
            }
        }
    }

    void unpublish(NativeTrack nativeTrack) {
        if (nativeTrack == null || !published.remove(nativeTrack)) {
            return;
        }
        Room.Member me = room.members.get(userId);
        me.tracks.removeIf(t -> t.trackId.equals(nativeTrack.trackId));
        nativeTrack.trackId = "";
        nativeTrack.onUnpublished();
    }

    void subscribe(List<QNRemoteTrack> tracks, boolean wanted) {
        synchronized (Room.class) {
            Map<String, List<RemoteTrackImpl>> byUser = new LinkedHashMap<>();
            for (QNRemoteTrack track : tracks) {
                NativeTrack nativeTrack = NativeTrack.of(((TrackImpl) track).getNativeTrack());
                if (nativeTrack == null || nativeTrack.subscribed == wanted) {
                    continue;
                }
                nativeTrack.subscribed = wanted;
                nativeTrack.subscribedAtMs = SystemClock.uptimeMillis();
                nativeTrack.bytesReceived = 0;
                nativeTrack.framesReceived = 0;
                byUser.computeIfAbsent(track.getUserID(), k -> new ArrayList<>()).add((RemoteTrackImpl) track);
            }
            if (!wanted) {
                return;
            }
            for (Map.Entry<String, List<RemoteTrackImpl>> entry : byUser.entrySet()) {
                List<QNRemoteAudioTrack> audio = new ArrayList<>();
                List<QNRemoteVideoTrack> video = new ArrayList<>();
                for (RemoteTrackImpl track : entry.getValue()) {
                    if (track.isVideo()) {
                        video.add((QNRemoteVideoTrack) track);
                    } else {
                        audio.add((QNRemoteAudioTrack) track);
                    }
                }
                listener.onSubscribed(entry.getKey(), audio, video);
            }
        }
    }

    void sendMessage(List<String> userIds, String content) {
        synchronized (Room.class) {
            if (state == QNConnectionState.CONNECTED) {
                room.deliver(userId, userIds, content);
            }
        }
    }

    void setClientRole(QNClientRole newRole, QNClientRoleResultCallback callback) {
        synchronized (Room.class) {
            if (config.getMode() != QNClientMode.LIVE) {
                if (callback != null) {
                    Engine.post(() -> callback.onError(QNErrorCode.ERROR_INVALID_CLIENT_MODE,
                            "the client role is for LIVE mode"));
                }
                return;
            }
            role = newRole;
            if (role == QNClientRole.AUDIENCE && room != null) {
                for (NativeTrack track : new ArrayList<>(published)) {
                    unpublish(track);
                }
            }
            if (callback != null) {
                QNClientRole result = role;
                Engine.post(() -> callback.onResult(result));
            }
        }
    }

    List<QNTrack> publishedTracks() {
        List<QNTrack> list = new ArrayList<>();
        for (NativeTrack track : published) {
            list.add(track.impl);
        }
        return list;
    }

    List<QNRemoteUser> remoteUsers() {
        return new ArrayList<>(peers.values());
    }

    void destroy() {
        leave();
        Engine.remove(handle);
    }

    // ---- Events from the room.

    void onUserJoined(Room.Member member) {
        peers.put(member.userId, new RemotePeer(member.userId, member.userData));
        listener.onUserJoined(member.userId, member.userData);
    }

    void onUserPublished(Room.Member member, List<Room.PublishedTrack> tracks) {
        List<RemoteTrackImpl> added = new ArrayList<>();
        for (Room.PublishedTrack published : tracks) {
            NativeTrack nativeTrack = new NativeTrack(published.video, published.tag, null);
            nativeTrack.trackId = published.trackId;
            nativeTrack.userId = member.userId;
            nativeTrack.muted = published.muted;
            nativeTrack.multiProfile = published.multiProfile;
            RemoteTrackImpl impl = published.video ? new RemoteVideoTrackImpl(nativeTrack.handle)
                    : new RemoteAudioTrackImpl(nativeTrack.handle);
            nativeTrack.impl = impl;
            remoteTracks.put(published.trackId, nativeTrack);
            added.add(impl);
        }
        peers.get(member.userId).remoteTrackAdded(added);
        listener.onUserPublished(member.userId, new ArrayList<QNRemoteTrack>(added));
        if (autoSubscribe) {
            subscribe(new ArrayList<QNRemoteTrack>(added), true);
        }
    }

    /** The engine tells the track's listener, which hands it to the thread its code chose. */
    void onTrackMuted(String trackId, boolean muted) {
        NativeTrack track = remoteTracks.get(trackId);
        if (track != null) {
            track.muted = muted;
            if (track.infoListener != null) {
                track.infoListener.onMuteStateChanged(muted);
            }
        }
    }

    void onUserUnpublished(Room.Member member, List<Room.PublishedTrack> tracks) {
        List<RemoteTrackImpl> gone = removeRemote(tracks);
        peers.get(member.userId).remoteTrackRemoved(gone);
        listener.onUserUnpublished(member.userId, new ArrayList<QNRemoteTrack>(gone));
        for (RemoteTrackImpl track : gone) {
            destroyRemote(track);
        }
    }

    void onUserLeft(Room.Member member) {
        RemotePeer peer = peers.remove(member.userId);
        List<RemoteTrackImpl> gone = removeRemote(member.tracks);
        if (peer != null) {
            peer.remoteTrackRemoved(gone);
            peer.destroy();
        }
        for (RemoteTrackImpl track : gone) {
            destroyRemote(track);
        }
        listener.onUserLeft(member.userId);
    }

    /** Takes these tracks out of this client's remote tracks; returns the objects of those it had. */
    private List<RemoteTrackImpl> removeRemote(List<Room.PublishedTrack> tracks) {
        List<RemoteTrackImpl> gone = new ArrayList<>();
        for (Room.PublishedTrack published : tracks) {
            NativeTrack track = remoteTracks.remove(published.trackId);
            if (track != null) {
                gone.add((RemoteTrackImpl) track.impl);
            }
        }
        return gone;
    }

    private static void destroyRemote(RemoteTrackImpl impl) {
        NativeTrack track = NativeTrack.of(impl.getNativeTrack());
        impl.destroy();
        track.destroy();
    }

    void onMessage(QNCustomMessage message) {
        listener.onMessageReceived(message);
    }

    private static void fail(QNPublishResultCallback callback, int code, String message) {
        if (callback != null) {
            Engine.post(() -> callback.onError(code, message));
        }
    }

    // ---- Live streaming, media relay, network quality, volume indication and statistics.

    /** How often the network quality listener hears from the engine. */
    private static final int NETWORK_QUALITY_INTERVAL_MS = 2000;
    /** Native indices: QNLiveStreamingErrorInfo.Type START, STOP, UPDATE; QNMediaRelayState; QNNetworkGrade values. */
    private static final int START = 0, STOP = 1, UPDATE = 2;
    private static final int RELAY_SUCCESS = 0, RELAY_STOPPED = 1, RELAY_INVALID_TOKEN = 2, RELAY_NO_ROOM = 3,
            RELAY_PLAYER_EXISTED = 5;
    private static final int GRADE_INVALID = -1, GRADE_EXCELLENT = 1;

    private final Handler timers = new Handler(Looper.getMainLooper());
    QNLiveStreamingListener liveListener;
    /** The running live streams by stream id: true for a transcoding one, false for a direct one. */
    final Map<String, Boolean> streams = new HashMap<>();
    /** The rooms this user's media is relayed into while a relay runs; null when none runs. */
    List<String> relayRooms;
    QNNetworkQualityListener qualityListener;
    private final Runnable qualityTick = this::notifyQuality;
    private int volumeInterval;
    private final Runnable volumeTick = this::indicateVolumes;

    void startLiveStreaming(String streamId, boolean transcoding) {
        synchronized (Room.class) {
            if (state != QNConnectionState.CONNECTED) {
                liveError(streamId, START, QNErrorCode.ERROR_INVALID_STATE, "the room is not connected");
                return;
            }
            streams.put(streamId, transcoding);
            if (liveListener != null) {
                liveListener.onStarted(streamId);
            }
        }
    }

    void stopLiveStreaming(String streamId, boolean transcoding) {
        synchronized (Room.class) {
            if (checkStream(streamId, transcoding, STOP)) {
                streams.remove(streamId);
                if (liveListener != null) {
                    liveListener.onStopped(streamId);
                }
            }
        }
    }

    /** The layout is the server's to apply; the engine answers once the stream is known. */
    void updateTranscodingTracks(String streamId) {
        synchronized (Room.class) {
            if (checkStream(streamId, true, UPDATE) && liveListener != null) {
                liveListener.onTranscodingTracksUpdated(streamId);
            }
        }
    }

    private boolean checkStream(String streamId, boolean transcoding, int type) {
        if (state != QNConnectionState.CONNECTED) {
            liveError(streamId, type, QNErrorCode.ERROR_INVALID_STATE, "the room is not connected");
            return false;
        }
        if (!Boolean.valueOf(transcoding).equals(streams.get(streamId))) {
            liveError(streamId, type, QNErrorCode.ERROR_LIVE_STREAMING_CLOSED,
                    "no " + (transcoding ? "transcoding" : "direct") + " live stream " + streamId);
            return false;
        }
        return true;
    }

    private void liveError(String streamId, int type, int code, String message) {
        if (liveListener != null) {
            liveListener.onError(streamId, new QNLiveStreamingErrorInfo(
                    QNLiveStreamingErrorInfo.Type.fromNativeIndex(type), code, message));
        }
    }

    /**
     * Starts a relay, or with update set changes the running one: each destination room gets this
     * user and its published tracks, as another device would join it; rooms left out stop.
     */
    void relay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback, boolean update) {
        synchronized (Room.class) {
            if (state != QNConnectionState.CONNECTED || (relayRooms != null) != update) {
                relayError(callback, QNErrorCode.ERROR_INVALID_STATE, state != QNConnectionState.CONNECTED
                        ? "the room is not connected" : update ? "no media relay runs" : "a media relay runs already");
                return;
            }
            QNMediaRelayInfo source = configuration.getSrcRoomInfo();
            if (!room.name.equals(source.getRoomName()) || !tokenFits(source)) {
                relayError(callback, QNErrorCode.ERROR_RELAY_TOKEN_ERROR, "the source relay token is not for room " + room.name);
                return;
            }
            List<String> before = relayRooms == null ? new ArrayList<>() : relayRooms;
            List<String> wanted = new ArrayList<>();
            for (QNMediaRelayInfo destination : configuration.getDestRoomInfoList()) {
                wanted.add(destination.getRoomName());
            }
            Map<String, QNMediaRelayState> result = new LinkedHashMap<>();
            for (String name : before) {
                if (!wanted.contains(name)) {
                    Room.remoteLeave(name, userId);
                    result.put(name, QNMediaRelayState.fromNativeIndex(RELAY_STOPPED));
                }
            }
            relayRooms = new ArrayList<>();
            for (QNMediaRelayInfo destination : configuration.getDestRoomInfoList()) {
                int index = before.contains(destination.getRoomName()) ? RELAY_SUCCESS : relayInto(destination);
                if (index == RELAY_SUCCESS) {
                    relayRooms.add(destination.getRoomName());
                }
                result.put(destination.getRoomName(), QNMediaRelayState.fromNativeIndex(index));
            }
            relayResult(callback, result);
        }
    }

    void stopRelay(QNMediaRelayResultCallback callback) {
        synchronized (Room.class) {
            if (relayRooms == null) {
                relayError(callback, QNErrorCode.ERROR_INVALID_STATE, "no media relay runs");
                return;
            }
            relayResult(callback, endRelay());
        }
    }

    private Map<String, QNMediaRelayState> endRelay() {
        Map<String, QNMediaRelayState> result = new LinkedHashMap<>();
        for (String name : relayRooms) {
            Room.remoteLeave(name, userId);
            result.put(name, QNMediaRelayState.fromNativeIndex(RELAY_STOPPED));
        }
        relayRooms = null;
        return result;
    }

    private int relayInto(QNMediaRelayInfo destination) {
        String name = destination.getRoomName();
        if (!tokenFits(destination)) {
            return RELAY_INVALID_TOKEN;
        }
        Room target = Room.get(name);
        if (target.members.isEmpty()) {
            return RELAY_NO_ROOM;
        }
        if (target.members.containsKey(userId)) {
            return RELAY_PLAYER_EXISTED;
        }
        Room.remoteJoin(name, userId, room.members.get(userId).userData);
        for (NativeTrack track : published) {
            Room.remotePublish(name, userId, track.tag, !track.video, track.video, track.multiProfile);
        }
        return RELAY_SUCCESS;
    }

    /** Whether the relay token was issued for that room. */
    private static boolean tokenFits(QNMediaRelayInfo info) {
        try {
            return Room.parseToken(info.getRelayToken()).optString("roomName").equals(info.getRoomName());
        } catch (Room.TokenException e) {
            return false;
        }
    }

    private void relayResult(QNMediaRelayResultCallback callback, Map<String, QNMediaRelayState> result) {
        if (callback != null) {
            Engine.post(() -> callback.onResult(result));
        }
        for (Map.Entry<String, QNMediaRelayState> entry : result.entrySet()) {
            listener.onMediaRelayStateChanged(entry.getKey(), entry.getValue());
        }
    }

    private static void relayError(QNMediaRelayResultCallback callback, int code, String message) {
        if (callback != null) {
            Engine.post(() -> callback.onError(code, message));
        }
    }

    void setNetworkQualityListener(QNNetworkQualityListener qualityListener) {
        timers.removeCallbacks(qualityTick);
        this.qualityListener = qualityListener;
        if (qualityListener != null) {
            timers.postDelayed(qualityTick, NETWORK_QUALITY_INTERVAL_MS);
        }
    }

    private void notifyQuality() {
        QNNetworkQuality quality = null;
        synchronized (Room.class) {
            if (state == QNConnectionState.CONNECTED) {
                boolean receiving = false;
                for (NativeTrack track : remoteTracks.values()) {
                    receiving |= track.subscribed;
                }
                quality = quality(!published.isEmpty(), receiving);
            }
        }
        QNNetworkQualityListener current = qualityListener;
        if (current != null) {
            if (quality != null) {
                current.onNetworkQualityNotified(quality);
            }
            timers.postDelayed(qualityTick, NETWORK_QUALITY_INTERVAL_MS);
        }
    }

    /**
     * The other users' quality. A link in this process loses nothing and waits for nothing, so a
     * direction that carries media is excellent and one that carries none can't be graded; another
     * device is taken to receive what the others publish.
     */
    Map<String, QNNetworkQuality> userNetworkQuality() {
        Map<String, QNNetworkQuality> map = new HashMap<>();
        synchronized (Room.class) {
            if (room == null) {
                return map;
            }
            for (String peer : peers.keySet()) {
                Room.Member member = room.members.get(peer);
                boolean receiving = false;
                for (Room.Member other : room.others(peer)) {
                    receiving |= !other.tracks.isEmpty();
                }
                map.put(peer, quality(!member.tracks.isEmpty(), receiving));
            }
        }
        return map;
    }

    private static QNNetworkQuality quality(boolean sending, boolean receiving) {
        return new QNNetworkQuality(QNNetworkGrade.fromNativeIndex(sending ? GRADE_EXCELLENT : GRADE_INVALID),
                QNNetworkGrade.fromNativeIndex(receiving ? GRADE_EXCELLENT : GRADE_INVALID));
    }

    /** Every interval ms, each user's volume: this user's from the microphone, heard while published. */
    void enableAudioVolumeIndication(int interval) {
        timers.removeCallbacks(volumeTick);
        volumeInterval = interval;
        if (interval > 0) {
            VolumeLevels.take();
            timers.postDelayed(volumeTick, interval);
        }
    }

    private void indicateVolumes() {
        float local = VolumeLevels.take();
        List<QNAudioVolumeInfo> list = new ArrayList<>();
        synchronized (Room.class) {
            if (state == QNConnectionState.CONNECTED) {
                boolean heard = false;
                for (NativeTrack track : published) {
                    heard |= !track.video && !track.muted;
                }
                list.add(new QNAudioVolumeInfo(userId, heard ? local : 0f));
                for (String peer : peers.keySet()) {
                    float level = 0f;
                    for (NativeTrack track : remoteTracks.values()) {
                        if (!track.video && track.subscribed && !track.muted && track.userId.equals(peer)) {
                            level = Math.max(level, track.volumeLevel);
                        }
                    }
                    list.add(new QNAudioVolumeInfo(peer, level));
                }
            }
        }
        if (!list.isEmpty()) {
            listener.onUserVolumeIndication(list);
        }
        timers.postDelayed(volumeTick, volumeInterval);
    }

    /**
     * Per published video track, one entry per profile it sends, from the highest: the frames per
     * second and kbps sent since it was published, on the looper's clock (a lower profile carries a
     * quarter of the bytes of the one above); 0 while muted.
     */
    Map<String, List<QNLocalVideoTrackStats>> localVideoStats() {
        Map<String, List<QNLocalVideoTrackStats>> map = new HashMap<>();
        synchronized (Room.class) {
            for (NativeTrack track : published) {
                if (track.video) {
                    List<QNLocalVideoTrackStats> list = new ArrayList<>();
                    int high = QNTrackProfile.HIGH.ordinal();
                    for (int index = high; index >= (track.multiProfile ? 0 : high); index--) {
                        // The last two arguments, the uplink RTT and loss rate, are fixed at 0 in
                        // this stub, whereas the SDK reports values measured on the network.
                        list.add(new QNLocalVideoTrackStats(QNTrackProfile.fromNativeIndex(index),
                                sentRate(track, track.framesSent * 1000),
                                sentRate(track, (track.bytesSent >> (2 * (high - index))) * 8), 0, 0));
                    }
                    map.put(track.trackId, list);
                }
            }
        }
        return map;
    }

    /** Per published audio track: the kbps of PCM it sent since it was published; 0 while muted. */
    Map<String, QNLocalAudioTrackStats> localAudioStats() {
        Map<String, QNLocalAudioTrackStats> map = new HashMap<>();
        synchronized (Room.class) {
            for (NativeTrack track : published) {
                if (!track.video) {
                    // As with video, the uplink RTT and loss rate are fixed at 0 in this stub
                    // rather than measured as the SDK does.
                    map.put(track.trackId, new QNLocalAudioTrackStats(sentRate(track, track.bytesSent * 8), 0, 0));
                }
            }
        }
        return map;
    }

    /** The amount per ms since the track was published; 0 while it is muted. */
    private static int sentRate(NativeTrack track, long amount) {
        long elapsedMs = SystemClock.uptimeMillis() - track.publishedAtMs;
        return track.muted || elapsedMs <= 0 ? 0 : (int) (amount / elapsedMs);
    }

    /**
     * Per subscribed track: the kbps and frames per second that arrived since the subscription, on
     * the looper's clock. A link in this process loses nothing and waits for nothing, so RTT and
     * loss rate are 0.
     */
    Map<String, Object> remoteStats(boolean video) {
        Map<String, Object> map = new HashMap<>();
        synchronized (Room.class) {
            for (NativeTrack track : remoteTracks.values()) {
                if (track.subscribed && track.video == video) {
                    long elapsedMs = SystemClock.uptimeMillis() - track.subscribedAtMs;
                    int bitrate = elapsedMs > 0 ? (int) (track.bytesReceived * 8 / elapsedMs) : 0;
                    int frameRate = elapsedMs > 0 ? (int) (track.framesReceived * 1000 / elapsedMs) : 0;
                    map.put(track.trackId, video ? new QNRemoteVideoTrackStats(frameRate, bitrate, 0, 0)
                            : new QNRemoteAudioTrackStats(bitrate, 0, 0));
                }
            }
        }
        return map;
    }
}
