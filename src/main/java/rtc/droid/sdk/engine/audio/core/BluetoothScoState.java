package rtc.droid.sdk.engine.audio.core;

/**
 * Bluetooth SCO 状态
 */
public enum BluetoothScoState {
    /**
     * Headset availability states come first, then SCO link connection states.
     */
    UNINITIALIZED, // 未初始化
    HEADSET_UNAVAILABLE, // 未启用
    HEADSET_AVAILABLE, // 已启用
    SCO_DISCONNECTING, // 连接释放中
    SCO_CONNECTING, // 连接中
    SCO_CONNECTED, // 已连接
}
