// Stand-in for the room service: rooms in this process, and the small API another device uses to join one.
package nativeengine;

import android.util.Base64;

import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Room {
    private static final Map<String, Room> rooms = new HashMap<>();
    private static int messageCount;
    private static int trackCount;

    public final String name;
    /** Every user in the room, in the order they joined. */
    final Map<String, Member> members = new LinkedHashMap<>();

    /** A user in the room: a client of this process, or another device. */
    static final class Member {
        final String userId;
        final String userData;
        final NativeClient client;
        final List<PublishedTrack> tracks = new ArrayList<>();
        final List<QNCustomMessage> inbox = new ArrayList<>();

        Member(String userId, String userData, NativeClient client) {
            this.userId = userId;
            this.userData = userData;
            this.client = client;
        }
    }

    /** A track as the room knows it: who published it, its id, tag and kind, whether it is muted and sent in several profiles. */
    static final class PublishedTrack {
        final String trackId;
        final String userId;
        final String tag;
        final boolean video;
        boolean muted;
        boolean multiProfile;

        PublishedTrack(String userId, String tag, boolean video) {
            synchronized (Room.class) {
                this.trackId = userId + (video ? "-video-" : "-audio-") + (++trackCount);
            }
            this.userId = userId;
            this.tag = tag == null ? "" : tag;
            this.video = video;
        }
    }

    private Room(String name) {
        this.name = name;
    }

    static synchronized Room get(String name) {
        Room room = rooms.get(name);
        if (room == null) {
            room = new Room(name);
            rooms.put(name, room);
        }
        return room;
    }

    List<Member> others(String userId) {
        List<Member> list = new ArrayList<>();
        for (Member member : members.values()) {
            if (!member.userId.equals(userId)) {
                list.add(member);
            }
        }
        return list;
    }

    void deliver(String fromUserId, List<String> toUserIds, String content) {
        QNCustomMessage message;
        synchronized (Room.class) {
            message = new QNCustomMessage("msg-" + (++messageCount), fromUserId, content,
                    System.currentTimeMillis());
        }
        for (Member member : others(fromUserId)) {
            if (toUserIds == null || toUserIds.isEmpty() || toUserIds.contains(member.userId)) {
                if (member.client != null) {
                    member.client.onMessage(message);
                } else {
                    member.inbox.add(message);
                }
            }
        }
    }

    /** That user's tracks among trackIds change their mute; the others in the room are told. */
    void mute(String userId, List<String> trackIds, boolean muted) {
        for (PublishedTrack track : members.get(userId).tracks) {
            if (trackIds.contains(track.trackId) && track.muted != muted) {
                track.muted = muted;
                for (Member other : others(userId)) {
                    if (other.client != null) {
                        other.client.onTrackMuted(track.trackId, muted);
                    }
                }
            }
        }
    }

    void remove(String userId) {
        Member member = members.remove(userId);
        if (member == null) {
            return;
        }
        for (Member other : members.values()) {
            if (other.client != null) {
                other.client.onUserLeft(member);
            }
        }
    }

    // ---- Tokens: "<access key>:<sign>:<url-safe base64 of {"roomName", "userId", "expireAt"}>".

    /** Issues a room token the way an app server would. */
    public static String token(String roomName, String userId) {
        JSONObject json = new JSONObject();
        try {
            json.put("roomName", roomName);
            json.put("userId", userId);
            json.put("expireAt", System.currentTimeMillis() / 1000 + 3600);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String body = Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP);
        // The sign here is only a hex of the body's hashCode, and parseToken never checks it,
        // unlike the room service, which checks the sign against the access key's secret.
        return "local:" + Integer.toHexString(body.hashCode()) + ":" + body;
    }

    /** Returns the token's claims, or throws with the error code the join reports. */
    static JSONObject parseToken(String token) throws TokenException {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3) {
            throw new TokenException(QNErrorCode.ERROR_TOKEN_ERROR, "malformed room token");
        }
        JSONObject json;
        try {
            json = new JSONObject(new String(Base64.decode(parts[2], Base64.URL_SAFE), StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException e) {
            throw new TokenException(QNErrorCode.ERROR_TOKEN_ERROR, "room token has no claims");
        }
        if (json.optString("roomName").isEmpty() || json.optString("userId").isEmpty()) {
            throw new TokenException(QNErrorCode.ERROR_TOKEN_ERROR, "room token lacks room or user");
        }
        if (json.optLong("expireAt", Long.MAX_VALUE) < System.currentTimeMillis() / 1000) {
            throw new TokenException(QNErrorCode.ERROR_TOKEN_EXPIRED, "room token expired");
        }
        return json;
    }

    static final class TokenException extends Exception {
        final int code;

        TokenException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---- Another device in the same room.

    public static synchronized void remoteJoin(String roomName, String userId, String userData) {
        Room room = get(roomName);
        if (room.members.containsKey(userId)) {
            throw new IllegalStateException(userId + " is already in room " + roomName);
        }
        Member member = new Member(userId, userData, null);
        room.members.put(userId, member);
        for (Member other : room.others(userId)) {
            if (other.client != null) {
                other.client.onUserJoined(member);
            }
        }
    }

    /** Publishes an audio and/or a video track for that device; returns their track ids. */
    public static List<String> remotePublish(String roomName, String userId, String tag, boolean audio, boolean video) {
        return remotePublish(roomName, userId, tag, audio, video, false);
    }

    /** As above, the video track sent in several profiles when multiProfile is set. */
    public static synchronized List<String> remotePublish(String roomName, String userId, String tag,
                                                          boolean audio, boolean video, boolean multiProfile) {
        Member member = device(roomName, userId);
        Room room = get(roomName);
        List<PublishedTrack> added = new ArrayList<>();
        if (audio) {
            added.add(new PublishedTrack(userId, tag, false));
        }
        if (video) {
            added.add(new PublishedTrack(userId, tag, true));
            added.get(added.size() - 1).multiProfile = multiProfile;
        }
        member.tracks.addAll(added);
        List<String> ids = new ArrayList<>();
        for (PublishedTrack track : added) {
            ids.add(track.trackId);
        }
        for (Member other : room.others(userId)) {
            if (other.client != null) {
                other.client.onUserPublished(member, added);
            }
        }
        return ids;
    }

    private static Member device(String roomName, String userId) {
        Member member = get(roomName).members.get(userId);
        if (member == null || member.client != null) {
            throw new IllegalStateException(userId + " is not another device in room " + roomName);
        }
        return member;
    }

    /** That device mutes or unmutes some of its tracks. */
    public static synchronized void remoteMute(String roomName, String userId, List<String> trackIds, boolean muted) {
        device(roomName, userId);
        get(roomName).mute(userId, trackIds, muted);
    }

    /** That device unpublishes some of its tracks: the others in the room are told, and they stop. */
    public static synchronized void remoteUnpublish(String roomName, String userId, List<String> trackIds) {
        Member member = device(roomName, userId);
        List<PublishedTrack> removed = new ArrayList<>();
        for (PublishedTrack track : member.tracks) {
            if (trackIds.contains(track.trackId)) {
                removed.add(track);
            }
        }
        member.tracks.removeAll(removed);
        for (Member other : get(roomName).others(userId)) {
            if (other.client != null) {
                other.client.onUserUnpublished(member, removed);
            }
        }
    }

    /** That device sends a message to the given users, or to everyone when the list is null. */
    public static synchronized void remoteSendMessage(String roomName, String userId, List<String> toUserIds,
                                                      String content) {
        get(roomName).deliver(userId, toUserIds, content);
    }

    /** The messages that device has received. */
    public static synchronized List<QNCustomMessage> remoteMessages(String roomName, String userId) {
        Member member = get(roomName).members.get(userId);
        return member == null ? Collections.emptyList() : new ArrayList<>(member.inbox);
    }

    /** The track ids that user has published, as the room sees them. */
    public static synchronized List<String> publishedTrackIds(String roomName, String userId) {
        return trackIds(roomName, userId, false);
    }

    /** The track ids of that user the room sees muted. */
    public static synchronized List<String> mutedTrackIds(String roomName, String userId) {
        return trackIds(roomName, userId, true);
    }

    private static List<String> trackIds(String roomName, String userId, boolean mutedOnly) {
        List<String> ids = new ArrayList<>();
        Member member = get(roomName).members.get(userId);
        if (member != null) {
            for (PublishedTrack track : member.tracks) {
                if (!mutedOnly || track.muted) {
                    ids.add(track.trackId);
                }
            }
        }
        return ids;
    }

    public static synchronized void remoteLeave(String roomName, String userId) {
        get(roomName).remove(userId);
    }
}
