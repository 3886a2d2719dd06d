// Stand-in for the payment SDK's IAPMidasPayCallBack (not the real SDK): answer to APMidasPayAPI.launchPay.
package com.tencent.midas.api;

public interface IAPMidasPayCallBack {
    void MidasPayCallBack(APMidasResponse response);

    void MidasPayNeedLogin();
}
