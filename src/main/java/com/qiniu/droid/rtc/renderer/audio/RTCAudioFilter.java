/*
 * Adapts a caller-supplied QNAudioFilter for native code. The methods marked CalledByNative
 * delegate to the wrapped filter. A null filter yields false, an empty name and a disabled state
 * instead of throwing.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioFilter;
import com.qiniu.droid.rtc.QNAudioFrame;

import org.britevel.CalledByNative;

public class RTCAudioFilter implements QNAudioFilter {
    public long handle;
    /**
     * May be null; each delegating method checks it before use.
     */
    public final QNAudioFilter filter;

    public RTCAudioFilter(QNAudioFilter filter) {
        this.filter = filter;
    }

    public long getHandle() {
        return handle;
    }

    public QNAudioFilter getFilter() {
        return filter;
    }

    @CalledByNative
    @Override
    public boolean adaptAudioFrame(QNAudioFrame audioFrame,
                                   QNAudioFrame resultAudioFrame) {
        if (filter != null) {
            return filter.adaptAudioFrame(audioFrame, resultAudioFrame);
        }
        return false;
    }

    @CalledByNative
    @Override
    public String getName() {
        return filter == null ? "" : filter.getName();
    }

    @Override
    public void setEnabled(boolean enable) {
    }

    @CalledByNative
    @Override
    public boolean isEnabled() {
        // Native code sees the filter as enabled only when one is wrapped and it reports itself
        // enabled.
        return filter != null && filter.isEnabled();
    }
}
