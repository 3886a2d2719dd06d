// Stand-in for the payment SDK's APMidasResponse (not the real SDK): the result of a payment; 0 means paid.
package com.tencent.midas.api;

public class APMidasResponse {
    private final int resultCode;

    APMidasResponse(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
