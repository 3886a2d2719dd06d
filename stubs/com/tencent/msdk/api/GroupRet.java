// Stand-in for the sign-in SDK's GroupRet (not the real SDK): the answer to a group call; platform is an
// EPlatform val().
package com.tencent.msdk.api;

public class GroupRet {
    public int platform;
    public int flag;
    public int errorCode;
    public String desc;

    // filled by WGPlatform
    QQGroupInfo qqGroupInfo = new QQGroupInfo();
    WXGroupInfo wxGroupInfo = new WXGroupInfo();

    public QQGroupInfo getQQGroupInfo() {
        return qqGroupInfo;
    }

    public WXGroupInfo getWXGroupInfo() {
        return wxGroupInfo;
    }
}
