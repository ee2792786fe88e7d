package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 设置客户端角色的结果回调接口
 */
public interface QNClientRoleResultCallback {

    /**
     * 角色设置成功
     *
     * @param newRole {@link QNClientRole} 当前角色
     */
    @CalledByNative
    void onResult(QNClientRole newRole);

    /**
     * 角色设置失败
     *
     * @param errorCode    错误码，见 {@link QNErrorCode}
     * @param errorMessage 错误信息
     */
    @CalledByNative
    void onError(int errorCode, String errorMessage);
}
