// Stand-in for the sign-in SDK's WGPlatformObserver (not the real SDK): WGPlatform calls it on the main thread.
package com.tencent.msdk.api;

import com.tencent.msdk.remote.api.RelationRet;

public interface WGPlatformObserver {
    void OnLoginNotify(LoginRet loginRet);

    void OnShareNotify(ShareRet shareRet);

    void OnWakeupNotify(WakeupRet wakeupRet);

    void OnAddWXCardNotify(CardRet cardRet);

    void OnRelationNotify(RelationRet relationRet);

    void OnLocationNotify(RelationRet relationRet);

    void OnLocationGotNotify(LocationRet locationRet);

    void OnFeedbackNotify(int flag, String desc);

    String OnCrashExtMessageNotify();

    byte[] OnCrashExtDataNotify();
}
