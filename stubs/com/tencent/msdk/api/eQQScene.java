// Stand-in for the sign-in SDK's eQQScene (not the real SDK): the share target picked by the game's
// "Scene" number (0 or 1); the stand-in only logs it.
package com.tencent.msdk.api;

public enum eQQScene {
    Scene0,
    Scene1
}
