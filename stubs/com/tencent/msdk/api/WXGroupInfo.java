// Stand-in for the sign-in SDK's WX group info (not the real SDK; the class name is made up, the game only
// reads it through GroupRet.getWXGroupInfo()).
package com.tencent.msdk.api;

public class WXGroupInfo {
    public String chatRoomURL;
    public int memberNum;
    public String openIdList;
}
