// Stand-in for the sign-in SDK's MsdkBaseInfo (not the real SDK): the app ids and version the game passes
// to WGPlatform.Initialized.
package com.tencent.msdk.api;

public class MsdkBaseInfo {
    public String qqAppId;
    public String qqAppKey;
    public String wxAppId;
    public String msdkKey;
    public String offerId;
    public String appVersionName;
    public int appVersionCode;
}
