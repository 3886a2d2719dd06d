// Stand-in for the sign-in SDK's PersonInfo (not the real SDK): a player profile as the game reads it.
package com.tencent.msdk.remote.api;

public class PersonInfo {
    public String openId;
    public String nickName;
    public String gender;
    public String pictureSmall;
    public String pictureMiddle;
    public String pictureLarge;
    public String province;
    public String city;
    public String gpsCity;
    public double distance;
    public boolean isFriend;
    public long timestamp;
    public String lang;
    public String country;
}
