// Stand-in for the payment SDK's APMidasBaseRequest (not the real SDK): the fields the game fills for any
// payment request.
package com.tencent.midas.api.request;

public class APMidasBaseRequest {
    public String offerId;
    public String openId;
    public String openKey;
    public String sessionId;
    public String sessionType;
    public String zoneId;
    public String pf;
    public String pfKey;
    public String acctType;
    public boolean isCanChange;
    public String saveValue;
    public int resId;
}
