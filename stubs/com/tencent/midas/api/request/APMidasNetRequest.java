// Stand-in for the payment SDK's APMidasNetRequest (not the real SDK): a balance query; reqType says which.
package com.tencent.midas.api.request;

public class APMidasNetRequest extends APMidasBaseRequest {
    public static final String NET_REQ_MP = "mp";

    public String reqType;
}
