// Stand-in for the sign-in SDK's ShareRet (not the real SDK): the answer to a share call.
package com.tencent.msdk.api;

public class ShareRet {
    public int flag;
    public String extInfo;

    @Override
    public String toString() {
        return "ShareRet{flag=" + flag + ", extInfo=" + extInfo + "}";
    }
}
