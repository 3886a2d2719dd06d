// Stand-in for the payment SDK's APMidasSubscribeRequest (not the real SDK): buy a subscription.
package com.tencent.midas.api.request;

public class APMidasSubscribeRequest extends APMidasBaseRequest {
    public int serviceType;
    public String serviceCode;
    public String serviceName;
    public String productId;
    public boolean autoPay;
    public String remark;
}
