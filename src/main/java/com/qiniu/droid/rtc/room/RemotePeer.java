/*
 * Holds one remote user's identity and the remote audio and video tracks that native code reports
 * for that user. Native code constructs it, calls remoteTrackAdded and remoteTrackRemoved to keep
 * the two lists current, and calls destroy to empty them. The getters return those same lists, so
 * callers see later changes. equals and hashCode rest on userId alone.
 */
package com.qiniu.droid.rtc.room;

import rtc.droid.util.HashUtils;
import rtc.droid.util.RtcLogger;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteUser;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.track.RemoteTrackImpl;

import java.util.ArrayList;
import java.util.List;

import org.britevel.CalledByNative;

public class RemotePeer implements QNRemoteUser {
    public String userId;
    public String userData;
    public List<QNRemoteVideoTrack> videoTracks;
    public List<QNRemoteAudioTrack> audioTracks;

    @CalledByNative
    public RemotePeer(String userId, String userData) {
        this.userId = userId;
        this.userData = userData;
        videoTracks = new ArrayList<>();
        audioTracks = new ArrayList<>();
    }

    @CalledByNative
    public void remoteTrackAdded(List<RemoteTrackImpl> tracks) {
        // Each track is sorted by isVideo. A video track must also be a QNRemoteVideoTrack and an
        // audio track a QNRemoteAudioTrack, or the cast throws.
        for (RemoteTrackImpl track : tracks) {
            if (track.isVideo()) {
                videoTracks.add((QNRemoteVideoTrack) track);
            } else {
                audioTracks.add((QNRemoteAudioTrack) track);
            }
        }
    }

    @CalledByNative
    public void remoteTrackRemoved(List<RemoteTrackImpl> tracks) {
        for (RemoteTrackImpl track : tracks) {
            if (track.isVideo()) {
                // List.remove drops the first element equal to the track, and a track that is not
                // in the list is ignored.
                videoTracks.remove((QNRemoteVideoTrack) track);
            } else {
                audioTracks.remove((QNRemoteAudioTrack) track);
            }
        }
    }

    @Override
    public String getUserID() {
        return userId;
    }

    @Override
    public String getUserData() {
        return userData;
    }

    @Override
    public List<QNRemoteAudioTrack> getAudioTracks() {
        return audioTracks;
    }

    @Override
    public List<QNRemoteVideoTrack> getVideoTracks() {
        return videoTracks;
    }

    @Override
    public boolean equals(Object o) {
        // With a null userId this returns false for any argument.
        if (userId == null) {
            return false;
        }
        if (o instanceof RemotePeer) {
            return userId.equals(((RemotePeer) o).userId);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        if (!TextUtils.isEmpty(userData)) {
            return "[ userId : " + userId + ", userData: " + userData + "]";
        } else {
            return "[ userId : " + userId + "]";
        }
    }

    @Override
    public int hashCode() {
        // Uses only userId, the same field that equals compares.
        return HashUtils.hashValue(23, userId);
    }

    @CalledByNative
    public void destroy() {
        videoTracks.clear();
        audioTracks.clear();
        RtcLogger.info("RemotePeer", "destroy");
    }
}
