// Stand-in for the sign-in SDK's EPlatform (not the real SDK): the platforms a player can sign in on.
// val() equals ordinal(), since the game mixes the two.
package com.tencent.msdk.consts;

public enum EPlatform {
    ePlatform_None,
    ePlatform_Weixin,
    ePlatform_QQ,
    ePlatform_QQHall;

    public int val() {
        return ordinal();
    }
}
