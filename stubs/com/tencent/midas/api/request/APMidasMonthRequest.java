// Stand-in for the payment SDK's APMidasMonthRequest (not the real SDK): buy a month card.
package com.tencent.midas.api.request;

public class APMidasMonthRequest extends APMidasBaseRequest {
    public int serviceType;
    public String serviceCode;
    public String serviceName;
    public boolean autoPay;
}
