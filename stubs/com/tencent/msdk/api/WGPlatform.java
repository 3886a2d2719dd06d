// Stand-in for the sign-in SDK's WGPlatform (not the real SDK): keeps one login record, groups and push tags
// in memory and answers every call through the observers, posted to the main thread.
//
// Callback intent extras read by wakeUpFromHall / handleCallback:
//   "platform"   "QQ", "WX" or "QQHall" (required: intents without it, or with another value, are ignored;
//                wakeUpFromHall only takes "QQHall")
//   "openid"     the account the platform hands over (optional; absent: the current or default account)
//   "messageExt" copied to WakeupRet.messageExt (optional)
//   every other String extra becomes a WakeupRet.extInfo pair (key = extra name, value = extra value)
package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.PersonInfo;
import com.tencent.msdk.remote.api.RelationRet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

public class WGPlatform {
    private static final String TAG = "MSDKStandIn";
    private static final String CHANNEL_ID = "00000000";
    private static final int FLAG_NO_RECORD = 1;
    private static final int FLAG_DIFF_ACCOUNT = 3003;
    private static final int FLAG_NO_GROUP = 1;
    private static final int ERROR_NO_GROUP = 1;

    private static Context context;
    private static MsdkBaseInfo baseInfo;
    private static WGPlatformObserver observer;
    private static WGGroupObserver groupObserver;
    private static int permission;

    private static LoginRet record;
    private static int lastPlatform;
    private static String wokenOpenId;
    private static int wokenPlatform;

    private static final ArrayList<PersonInfo> friends = new ArrayList<PersonInfo>();
    private static final HashMap<String, WXGroupInfo> wxGroups = new HashMap<String, WXGroupInfo>();
    private static final HashMap<String, QQGroupInfo> qqGroups = new HashMap<String, QQGroupInfo>();
    private static final HashSet<String> pushTags = new HashSet<String>();

    public static void Initialized(Activity activity, MsdkBaseInfo info) {
        context = activity.getApplicationContext();
        baseInfo = info;
        Log.d(TAG, "Initialized, version " + info.appVersionName);
    }

    public static void WGSetObserver(WGPlatformObserver o) {
        observer = o;
    }

    public static void WGSetGroupObserver(WGGroupObserver o) {
        groupObserver = o;
    }

    public static void WGSetPermission(int p) {
        permission = p;
        Log.d(TAG, "WGSetPermission " + p);
    }

    // ---- sign-in ----

    public static void WGLogin(EPlatform platform) {
        login(platform);
    }

    public static void WGQrCodeLogin(EPlatform platform) {
        login(platform);
    }

    private static synchronized void login(EPlatform platform) {
        int p = platform == EPlatform.ePlatform_None ? lastPlatform : platform.val();
        if (p == EPlatform.ePlatform_None.val()) {
            LoginRet ret = new LoginRet();
            ret.flag = FLAG_NO_RECORD;
            ret.desc = "no platform to sign in on";
            notifyLogin(ret);
            return;
        }
        signIn(p, defaultOpenId(p));
    }

    // Caller holds the class lock.
    private static void signIn(int platform, String openId) {
        LoginRet r = new LoginRet();
        r.flag = 0;
        r.desc = "";
        r.platform = platform;
        r.open_id = openId;
        r.accessToken = UUID.randomUUID().toString();
        r.payToken = UUID.randomUUID().toString();
        r.pf = "standin-" + EPlatform.values()[platform].name();
        r.pf_key = UUID.randomUUID().toString();
        record = r;
        lastPlatform = platform;
        notifyLogin(copy(record, new LoginRet()));
    }

    private static String defaultOpenId(int platform) {
        byte[] seed = ("openid:" + EPlatform.values()[platform].name()).getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(seed).toString().replace("-", "").toUpperCase();
    }

    private static LoginRet copy(LoginRet from, LoginRet to) {
        to.flag = from.flag;
        to.desc = from.desc;
        to.platform = from.platform;
        to.open_id = from.open_id;
        to.pf = from.pf;
        to.pf_key = from.pf_key;
        to.accessToken = from.accessToken;
        to.payToken = from.payToken;
        return to;
    }

    private static void notifyLogin(final LoginRet ret) {
        post(new Runnable() {
            public void run() {
                if (observer != null) {
                    observer.OnLoginNotify(ret);
                }
            }
        });
    }

    public static synchronized int WGGetLoginRecord(LoginRet ret) {
        if (record == null) {
            ret.flag = FLAG_NO_RECORD;
            ret.desc = "no login record";
            ret.platform = 0;
            return ret.flag;
        }
        copy(record, ret);
        return ret.flag;
    }

    public static synchronized boolean WGLogout() {
        record = null;
        Log.d(TAG, "WGLogout");
        return true;
    }

    public static synchronized boolean WGSwitchUser(boolean remote) {
        boolean ok;
        if (remote) {
            ok = wokenOpenId != null;
            if (ok) {
                signIn(wokenPlatform, wokenOpenId);
            }
        } else {
            ok = record != null;
        }
        wokenOpenId = null;
        return ok;
    }

    // ---- installed apps ----

    private static String packageOf(EPlatform platform) {
        switch (platform) {
            case ePlatform_QQ:
            case ePlatform_QQHall:
                return "com.tencent.mobileqq";
            case ePlatform_Weixin:
                return "com.tencent.mm";
            default:
                return null;
        }
    }

    private static PackageInfo installed(EPlatform platform) {
        String pkg = packageOf(platform);
        if (pkg == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean WGIsPlatformInstalled(EPlatform platform) {
        return installed(platform) != null;
    }

    public static String WGGetPlatformAPPVersion(EPlatform platform) {
        PackageInfo info = installed(platform);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    // ---- callback intents ----

    public static boolean wakeUpFromHall(Intent intent) {
        if (intent == null || !"QQHall".equals(intent.getStringExtra("platform"))) {
            return false;
        }
        wakeup(EPlatform.ePlatform_QQHall, intent);
        return true;
    }

    public static void handleCallback(Intent intent) {
        String name = intent == null ? null : intent.getStringExtra("platform");
        EPlatform platform = null;
        if ("QQ".equals(name)) {
            platform = EPlatform.ePlatform_QQ;
        } else if ("WX".equals(name)) {
            platform = EPlatform.ePlatform_Weixin;
        } else if ("QQHall".equals(name)) {
            platform = EPlatform.ePlatform_QQHall;
        }
        if (platform == null) {
            Log.d(TAG, "handleCallback: no platform extra, ignored");
            return;
        }
        wakeup(platform, intent);
    }

    @SuppressWarnings("deprecation")
    private static synchronized void wakeup(EPlatform platform, Intent intent) {
        final WakeupRet ret = new WakeupRet();
        ret.platform = platform.val();
        ret.messageExt = intent.getStringExtra("messageExt");
        if (ret.messageExt == null) {
            ret.messageExt = "";
        }
        Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals("platform") && !key.equals("openid")
                    && !key.equals("messageExt")) {
                KVPair kv = new KVPair();
                kv.key = key;
                kv.value = (String) value;
                ret.extInfo.add(kv);
            }
        }
        String openId = intent.getStringExtra("openid");
        if (openId == null || openId.length() == 0) {
            openId = record != null ? record.open_id : defaultOpenId(platform.val());
        }
        ret.open_id = openId;

        if (record != null && !openId.equals(record.open_id)) {
            wokenOpenId = openId;
            wokenPlatform = platform.val();
            ret.flag = FLAG_DIFF_ACCOUNT;
            ret.desc = "woken with a different account";
        } else {
            ret.flag = 0;
            ret.desc = "";
        }
        post(new Runnable() {
            public void run() {
                if (observer != null) {
                    observer.OnWakeupNotify(ret);
                }
            }
        });
        if (ret.flag == 0 && record == null) {
            signIn(platform.val(), openId);
        }
    }

    // ---- profiles and friends ----

    public static void WGQueryQQMyInfo() {
        queryMyInfo();
    }

    public static void WGQueryWXMyInfo() {
        queryMyInfo();
    }

    private static synchronized void queryMyInfo() {
        RelationRet ret = new RelationRet();
        if (record == null) {
            ret.flag = FLAG_NO_RECORD;
        } else {
            PersonInfo me = new PersonInfo();
            me.openId = record.open_id;
            me.nickName = "Player";
            me.gender = "";
            me.pictureSmall = "";
            me.pictureMiddle = "";
            me.pictureLarge = "";
            me.province = "";
            me.city = "";
            me.gpsCity = "";
            me.lang = "";
            me.country = "";
            ret.flag = 0;
            ret.persons.add(me);
        }
        notifyRelation(ret);
    }

    public static void WGQueryQQGameFriendsInfo() {
        queryFriends();
    }

    public static void WGQueryWXGameFriendsInfo() {
        queryFriends();
    }

    private static synchronized void queryFriends() {
        RelationRet ret = new RelationRet();
        ret.flag = 0;
        ret.persons.addAll(friends);
        notifyRelation(ret);
    }

    private static void notifyRelation(final RelationRet ret) {
        post(new Runnable() {
            public void run() {
                if (observer != null) {
                    observer.OnRelationNotify(ret);
                }
            }
        });
    }

    // ---- sharing ----

    public static void WGSendToWXGameFriend(String openId, String title, String summary, String message,
            String gameTag, String mediaId, String extInfo) {
        shared("WGSendToWXGameFriend to " + openId, extInfo);
    }

    public static void WGSendToQQGameFriend(int act, String openId, String title, String summary,
            String targetUrl, String imageUrl, String previewText, String gameTag, String extInfo) {
        shared("WGSendToQQGameFriend to " + openId, extInfo);
    }

    public static void WGSendToWeixin(String title, String summary, String gameTag, byte[] thumbData,
            int thumbDataLen, String extInfo) {
        shared("WGSendToWeixin " + title, extInfo);
    }

    public static void WGSendToQQ(eQQScene scene, String title, String summary, String targetUrl,
            String imageUrl, int imageUrlLen) {
        shared("WGSendToQQ " + scene + " " + title, "");
    }

    public static void WGSendToWeixinWithPhotoPath(eWechatScene scene, String gameTag, String imagePath,
            String extInfo, String action) {
        shared("WGSendToWeixinWithPhotoPath " + scene + " " + imagePath, extInfo);
    }

    public static void WGSendToQQWithPhoto(eQQScene scene, String imagePath) {
        shared("WGSendToQQWithPhoto " + scene + " " + imagePath, "");
    }

    public static void WGSendToWeixinWithUrl(eWechatScene scene, String title, String summary, String url,
            String gameTag, byte[] thumbData, int thumbDataLen, String extInfo) {
        shared("WGSendToWeixinWithUrl " + scene + " " + url, extInfo);
    }

    private static void shared(String what, String extInfo) {
        Log.d(TAG, what);
        final ShareRet ret = new ShareRet();
        ret.flag = 0;
        ret.extInfo = extInfo;
        post(new Runnable() {
            public void run() {
                if (observer != null) {
                    observer.OnShareNotify(ret);
                }
            }
        });
    }

    // ---- groups ----

    public static synchronized void WGCreateWXGroup(String unionId, String chatRoomName, String chatRoomNickName) {
        WXGroupInfo info = new WXGroupInfo();
        info.chatRoomURL = "https://groups.standin.invalid/wx/" + Uri.encode(unionId);
        info.memberNum = 1;
        info.openIdList = record != null ? record.open_id : "";
        wxGroups.put(unionId, info);
        GroupRet ret = wxGroupRet(unionId);
        post(new Runnable() {
            public void run() {
                if (groupObserver != null) {
                    groupObserver.OnCreateWXGroupNotify(ret);
                }
            }
        });
    }

    public static synchronized void WGJoinWXGroup(String unionId, String chatRoomNickName) {
        final GroupRet ret = wxGroupRet(unionId);
        post(new Runnable() {
            public void run() {
                if (groupObserver != null) {
                    groupObserver.OnJoinWXGroupNotify(ret);
                }
            }
        });
    }

    public static synchronized void WGQueryWXGroupInfo(String unionId, String openIdList) {
        final GroupRet ret = wxGroupRet(unionId);
        post(new Runnable() {
            public void run() {
                if (groupObserver != null) {
                    groupObserver.OnQueryGroupInfoNotify(ret);
                }
            }
        });
    }

    public static synchronized void WGBindQQGroup(String unionId, String groupName, String zoneId,
            String signature) {
        QQGroupInfo info = new QQGroupInfo();
        info.groupName = groupName;
        info.groupOpenid = UUID.nameUUIDFromBytes(("group:" + unionId).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").toUpperCase();
        info.groupKey = UUID.nameUUIDFromBytes(("key:" + unionId).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        qqGroups.put(unionId, info);
        final GroupRet ret = qqGroupRet(info, unionId);
        post(new Runnable() {
            public void run() {
                if (groupObserver != null) {
                    groupObserver.OnBindGroupNotify(ret);
                }
            }
        });
    }

    public static synchronized void WGQueryQQGroupInfo(String unionId, String zoneId) {
        final GroupRet ret = qqGroupRet(qqGroups.get(unionId), unionId);
        post(new Runnable() {
            public void run() {
                if (groupObserver != null) {
                    groupObserver.OnQueryGroupInfoNotify(ret);
                }
            }
        });
    }

    public static synchronized void WGUnbindQQGroup(String groupOpenId, String unionId) {
        final GroupRet ret = qqGroupRet(qqGroups.remove(unionId), unionId);
        post(new Runnable() {
            public void run() {
                if (groupObserver != null) {
                    groupObserver.OnUnbindGroupNotify(ret);
                }
            }
        });
    }

    public static synchronized void WGQueryQQGroupKey(String groupOpenId) {
        QQGroupInfo found = null;
        for (QQGroupInfo info : qqGroups.values()) {
            if (info.groupOpenid.equals(groupOpenId)) {
                found = info;
            }
        }
        final GroupRet ret = qqGroupRet(found, groupOpenId);
        post(new Runnable() {
            public void run() {
                if (groupObserver != null) {
                    groupObserver.OnQueryQQGroupKeyNotify(ret);
                }
            }
        });
    }

    public static void WGJoinQQGroup(String groupKey) {
        Log.d(TAG, "WGJoinQQGroup " + groupKey);
    }

    // Caller holds the class lock.
    private static GroupRet wxGroupRet(String unionId) {
        GroupRet ret = new GroupRet();
        ret.platform = EPlatform.ePlatform_Weixin.val();
        WXGroupInfo info = wxGroups.get(unionId);
        if (info == null) {
            noGroup(ret, unionId);
        } else {
            ret.desc = "";
            ret.wxGroupInfo = info;
        }
        return ret;
    }

    private static GroupRet qqGroupRet(QQGroupInfo info, String id) {
        GroupRet ret = new GroupRet();
        ret.platform = EPlatform.ePlatform_QQ.val();
        if (info == null) {
            noGroup(ret, id);
        } else {
            ret.desc = "";
            ret.qqGroupInfo = info;
        }
        return ret;
    }

    private static void noGroup(GroupRet ret, String id) {
        ret.flag = FLAG_NO_GROUP;
        ret.errorCode = ERROR_NO_GROUP;
        ret.desc = "no such group: " + id;
    }

    // ---- misc ----

    public static void WGOpenUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static synchronized void WGSetPushTag(String tag) {
        pushTags.add(tag);
        Log.d(TAG, "WGSetPushTag " + tag + " -> " + pushTags);
    }

    public static synchronized void WGDeletePushTag(String tag) {
        pushTags.remove(tag);
        Log.d(TAG, "WGDeletePushTag " + tag + " -> " + pushTags);
    }

    public static void WGShowNotice(String scene) {
        Log.d(TAG, "WGShowNotice " + scene);
    }

    public static void WGHideScrollNotice() {
        Log.d(TAG, "WGHideScrollNotice");
    }

    public static String WGGetChannelId() {
        return CHANNEL_ID;
    }

    public static String WGGetRegisterChannelId() {
        return CHANNEL_ID;
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    public static void onStop() {
        Log.d(TAG, "onStop");
    }

    public static void onRestart() {
        Log.d(TAG, "onRestart");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
    }

    public static void onDestory(Activity activity) {
        Log.d(TAG, "onDestory " + activity);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
