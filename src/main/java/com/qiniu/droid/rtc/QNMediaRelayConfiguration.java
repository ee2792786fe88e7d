/*
 * Holds one source room and an ordered, growable list of destination rooms for a media relay.
 * Native code reads them through the two annotated getters, and the constructor rejects a null
 * source with a RuntimeException.
 */
package com.qiniu.droid.rtc;

import java.util.ArrayList;
import java.util.List;

import org.britevel.CalledByNative;

public class QNMediaRelayConfiguration {
    public final List<QNMediaRelayInfo> mDestinationInfoList;

    public QNMediaRelayInfo mSourceInfo;

    public QNMediaRelayConfiguration(QNMediaRelayInfo sourceInfo) {
        if (sourceInfo != null) {
            mSourceInfo = sourceInfo;
            mDestinationInfoList = new ArrayList<>();
        } else {
            throw new RuntimeException("SourceInfo must not be null !!!");
        }
    }

    @CalledByNative
    public QNMediaRelayInfo getSrcRoomInfo() {
        return mSourceInfo;
    }

    public void setSrcRoomInfo(QNMediaRelayInfo srcRoomInfo) {
        mSourceInfo = srcRoomInfo;
    }

    public void addDestRoomInfo(QNMediaRelayInfo destRoomInfo) {
        mDestinationInfoList.add(destRoomInfo);
    }

    /**
     * QNMediaRelayInfo has no equals override, so this removes only the same instance, and only
     * its first occurrence if it was added twice.
     */
    public void removeDestRoomInfo(QNMediaRelayInfo destRoomInfo) {
        mDestinationInfoList.remove(destRoomInfo);
    }

    @CalledByNative
    public List<QNMediaRelayInfo> getDestRoomInfoList() {
        return mDestinationInfoList;
    }
}
