/*
 * Immutable pairing of a room name and its relay token that describes one room in a relay
 * configuration, exposed to native code through annotated getters.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

public class QNMediaRelayInfo {
    public final String mRoomName;
    public final String mRelayToken;

    public QNMediaRelayInfo(String roomName, String relayToken) {
        mRoomName = roomName;
        mRelayToken = relayToken;
    }

    @CalledByNative
    public String getRoomName() {
        return mRoomName;
    }

    @CalledByNative
    public String getRelayToken() {
        return mRelayToken;
    }
}
