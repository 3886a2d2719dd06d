// Stand-in for the sign-in SDK's KVPair (not the real SDK): one extra of a wake-up intent.
package com.tencent.msdk.api;

public class KVPair {
    public String key;
    public String value;
}
