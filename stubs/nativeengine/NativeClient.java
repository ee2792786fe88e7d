// Stand-in for the native engine's room client: connection, publishing and subscriptions in a Room.
package nativeengine;

import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNClientMode;
import com.qiniu.droid.rtc.QNClientRole;
import com.qiniu.droid.rtc.QNClientRoleResultCallback;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNPublishResultCallback;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteUser;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.room.RemotePeer;
import com.qiniu.droid.rtc.track.RemoteAudioTrackImpl;
import com.qiniu.droid.rtc.track.RemoteTrackImpl;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;
import com.qiniu.droid.rtc.track.TrackImpl;

import org.json.JSONObject;

import java.util.ArrayList;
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
                if (member.client != null) {
                    member.client.onUserJoined(room.members.get(userId));
                }
            }
        }
    }

    void leave() {
        synchronized (Room.class) {
            if (room == null) {
                return;
            }
            for (NativeTrack track : published) {
                track.trackId = "";
            }
            published.clear();
            room.remove(userId);
            for (RemotePeer peer : peers.values()) {
                peer.destroy();
            }
            peers.clear();
            for (NativeTrack track : remoteTracks.values()) {
                destroyRemote(track);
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
            Room.Member me = room.members.get(userId);
            List<Room.PublishedTrack> added = new ArrayList<>();
            for (QNLocalTrack track : tracks) {
                NativeTrack nativeTrack = NativeTrack.of(((TrackImpl) track).getNativeTrack());
                if (nativeTrack == null) {
                    fail(callback, QNErrorCode.ERROR_PUBLISH_TRACK_FAILED, "track " + track + " is destroyed");
                    return;
                }
                if (published.contains(nativeTrack)) {
                    continue;
                }
                Room.PublishedTrack roomTrack = new Room.PublishedTrack(userId, nativeTrack.tag, nativeTrack.video);
                nativeTrack.trackId = roomTrack.trackId;
                nativeTrack.userId = userId;
                published.add(nativeTrack);
                added.add(roomTrack);
                nativeTrack.onPublished();
            }
            me.tracks.addAll(added);
            for (Room.Member other : room.others(userId)) {
                if (other.client != null && !added.isEmpty()) {
                    other.client.onUserPublished(me, added);
                }
            }
            if (callback != null) {
                callback.onPublished();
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
                    callback.onError(QNErrorCode.ERROR_INVALID_CLIENT_MODE, "the client role is for LIVE mode");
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
                callback.onResult(role);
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

    void onUserLeft(Room.Member member) {
        RemotePeer peer = peers.remove(member.userId);
        List<NativeTrack> gone = new ArrayList<>();
        List<RemoteTrackImpl> goneImpls = new ArrayList<>();
        for (Room.PublishedTrack published : member.tracks) {
            NativeTrack track = remoteTracks.remove(published.trackId);
            if (track != null) {
                gone.add(track);
                goneImpls.add((RemoteTrackImpl) track.impl);
            }
        }
        if (peer != null) {
            peer.remoteTrackRemoved(goneImpls);
            peer.destroy();
        }
        for (NativeTrack track : gone) {
            destroyRemote(track);
        }
        listener.onUserLeft(member.userId);
    }

    private static void destroyRemote(NativeTrack track) {
        track.impl.destroy();
        track.destroy();
    }

    void onMessage(QNCustomMessage message) {
        listener.onMessageReceived(message);
    }

    private static void fail(QNPublishResultCallback callback, int code, String message) {
        if (callback != null) {
            callback.onError(code, message);
        }
    }
}
