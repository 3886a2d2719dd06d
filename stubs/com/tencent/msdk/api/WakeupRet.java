// Stand-in for the sign-in SDK's WakeupRet (not the real SDK): what a platform's callback intent carried.
package com.tencent.msdk.api;

import java.util.ArrayList;

public class WakeupRet {
    public int flag;
    public String desc;
    public int platform;
    public String open_id;
    public String messageExt;
    public ArrayList<KVPair> extInfo = new ArrayList<KVPair>();
}
