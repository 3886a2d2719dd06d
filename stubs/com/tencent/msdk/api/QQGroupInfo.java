// Stand-in for the sign-in SDK's QQ group info (not the real SDK; the class name is made up, the game only
// reads it through GroupRet.getQQGroupInfo()).
package com.tencent.msdk.api;

public class QQGroupInfo {
    public String groupName;
    public String groupOpenid;
    public String groupKey;
}
