// Stand-in for the payment SDK's IAPMidasNetCallBack (not the real SDK): answer to APMidasPayAPI.launchNet
// and getInfo.
package com.tencent.midas.api;

public interface IAPMidasNetCallBack {
    void MidasNetStop(String reqType);

    void MidasNetFinish(String reqType, String result);

    void MidasNetError(String reqType, int resultCode, String resultMsg);
}
