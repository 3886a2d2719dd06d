// Stand-in for the sign-in SDK's LocationRet (not the real SDK): only named by the observer; never sent.
package com.tencent.msdk.api;

public class LocationRet {
}
