// Stand-in for the payment SDK's APMidasGameRequest (not the real SDK): buy game currency.
package com.tencent.midas.api.request;

public class APMidasGameRequest extends APMidasBaseRequest {
}
