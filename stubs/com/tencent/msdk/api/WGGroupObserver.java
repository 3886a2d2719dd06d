// Stand-in for the sign-in SDK's WGGroupObserver (not the real SDK): WGPlatform calls it on the main thread.
package com.tencent.msdk.api;

public interface WGGroupObserver {
    void OnQueryGroupInfoNotify(GroupRet groupRet);

    void OnBindGroupNotify(GroupRet groupRet);

    void OnUnbindGroupNotify(GroupRet groupRet);

    void OnQueryQQGroupKeyNotify(GroupRet groupRet);

    void OnJoinWXGroupNotify(GroupRet groupRet);

    void OnCreateWXGroupNotify(GroupRet groupRet);
}
