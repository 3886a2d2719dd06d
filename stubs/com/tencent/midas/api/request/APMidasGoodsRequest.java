// Stand-in for the payment SDK's APMidasGoodsRequest (not the real SDK): buy an item (field names as the
// game spells them).
package com.tencent.midas.api.request;

public class APMidasGoodsRequest extends APMidasBaseRequest {
    public int mallType;
    public int tokenType;
    public String prodcutId;
}
