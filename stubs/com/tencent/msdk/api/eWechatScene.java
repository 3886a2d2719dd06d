// Stand-in for the sign-in SDK's eWechatScene (not the real SDK): the share target picked by the game's
// "Scene" number (0 or 1); the stand-in only logs it.
package com.tencent.msdk.api;

public enum eWechatScene {
    Scene0,
    Scene1
}
