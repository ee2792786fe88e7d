package com.qiniu.droid.rtc;

/**
 * 渲染窗口标记接口，由 {@link QNSurfaceView} 与 {@link QNTextureView} 实现
 */
public interface QNRenderView {
}
