// Stand-in for the sign-in SDK's LoginRet (not the real SDK): a login record; flag 0 means signed in.
package com.tencent.msdk.api;

public class LoginRet {
    public int flag;
    public String desc;
    public int platform;
    public String open_id;
    public String pf;
    public String pf_key;

    // filled by WGPlatform
    String accessToken;
    String payToken;

    public String getAccessToken() {
        return accessToken;
    }

    // Only type 2 (the pay token) is kept by type; other types answer null.
    public String getTokenByType(int type) {
        return type == 2 ? payToken : null;
    }
}
