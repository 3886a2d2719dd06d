/*
 * tests for the SDK bridge: the engine calls SSDK methods or sends a feedback command as JSON, and
 * SSDK answers by running engine scripts, which ShadowSUtility.scripts records. resetSdk clears
 * SSDK's static flags and the stubs' sign-in and pay state, and host builds SNativeActivity so
 * SSDK.onCreate reads recharge.ini and the wake-up intent. Answers arrive on the main looper, so
 * call makes the engine's call and idles until a script with the wanted prefix appears. Tests then
 * check its exact text or the JSON inside it.
 */
package com.pelredor.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.WindowManager;

import com.pelredor.stub.Phone;
import com.pelredor.stub.ShadowSNativeActivity;
import com.pelredor.stub.ShadowSUtility;
import com.pelredor.stub.UpdateServer;
import com.sun.net.httpserver.HttpServer;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.request.APMidasGameRequest;
import com.tencent.midas.api.request.APMidasGoodsRequest;
import com.tencent.midas.api.request.APMidasMonthRequest;
import com.tencent.midas.api.request.APMidasSubscribeRequest;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.tmgp.mqfs.R;
import com.tencent.tmgp.mqfs.wxapi.WXEntryActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * the SDK bridge (SSDK, WXEntryActivity) as the engine's scripts call it, answering through the engine's scripts.
 */
public class SdkTest extends AppTest {

    /**
     * login extension that asks for the "QQ" login type.
     */
    static final String QQ = "{\"loginType\":\"QQ\"}";
    /**
     * prefix of the sign-in answer, whose full form starts with the prefix, a quote, the uid and
     * "={".
     */
    static final String NOTIFY = "OnSdkEvent.Notify(";
    SNativeActivity activity;

    @Before
    public void resetSdk() {
        // signed out, paying answers from setTestPayResult(2), with which no PayDone comes, and no
        // request or acceleration recorded yet.
        WGPlatform.WGLogout();
        APMidasPayAPI.setTestPayResult(2);
        APMidasPayAPI.lastRequest = null;
        ShadowSNativeActivity.lastAcceleration = null;
        // every SSDK request flag false and both platform values 0, so a test starts with no
        // request pending.
        SSDK.bLoginRequired = SSDK.bPayrequired = SSDK.bQueryselfed = SSDK.bQueryfriend = SSDK.bShareBackground = false;
        SSDK.bShareForeground = SSDK.bSharePub = SSDK.bShareLink = SSDK.bGetMq = SSDK.bGetMqAve = SSDK.bDeeplink = false;
        SSDK.nWakupPlatform = SSDK.nRequirePlatform = 0;
        // defaults that a recharge.ini written before host replaces, as
        // initReadsRechargeIniAndWakesUpFromTheHall checks.
        SSDK.gQQAppId = "appid0";
        SSDK.gQQAppKey = "appkey0";
        SSDK.gWXAppId = "chatid0";
        SSDK.gMSDKKey = "sdkkey0";
        SSDK.gMidasPayEnv = "env0";
        SSDK.gMQURL = "";
    }

    /** SNativeActivity set up as the app does it: its onCreate runs SSDK.onCreate */
    ActivityController<SNativeActivity> host(Intent intent) {
        ActivityController<SNativeActivity> c = Robolectric.buildActivity(SNativeActivity.class, intent).setup();
        activity = c.get();
        return c;
    }

    /**
     * recharge.ini sits in the internal files dir, where SSDK's init reads it when host runs.
     */
    static File rechargeIni() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "recharge.ini");
    }

    static List<String> scripts(String szStart) {
        List<String> found = new ArrayList<String>();
        // the list's lock is held while iterating, since scripts may be added from another thread
        // while the test reads.
        synchronized (ShadowSUtility.scripts) {
            for (String szScript : ShadowSUtility.scripts) {
                if (szScript.startsWith(szStart)) {
                    found.add(szScript);
                }
            }
        }
        return found;
    }

    /** makes the engine's call, runs the main looper until a new script starting with szStart comes, returns it */
    static String call(Runnable call, String szStart) throws Exception {
        // counting first means a new answer with the same text as an earlier one still counts, and
        // the first script after those is returned.
        int nBefore = scripts(szStart).size();
        call.run();
        idleUntil(() -> scripts(szStart).size() > nBefore);
        return scripts(szStart).get(nBefore);
    }

    /** the JSON object in a script */
    static JSONObject json(String szScript) throws Exception {
        // takes from the first { to the last }, dropping the call's name and quotes, so
        // "OnSdkEvent.Notify('u={...}')" yields {...}.
        return new JSONObject(szScript.substring(szScript.indexOf('{'), szScript.lastIndexOf('}') + 1));
    }

    JSONObject signIn(String szExt) throws Exception {
        return json(call(() -> SSDK.login(activity, szExt), NOTIFY));
    }

    static void idle(long nMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(nMs));
    }

    static void feedback(String szCmd, String szMore) {
        // szMore starts with a comma, so feedback("ScreenOn", ",\"On\":\"1\"") sends
        // {"Cmd":"ScreenOn","On":"1"}.
        SSDK.feedback("{\"Cmd\":\"" + szCmd + "\"" + szMore + "}");
    }

    @Test
    public void initReadsRechargeIniAndWakesUpFromTheHall() throws Exception {
        write(rechargeIni(), "[Base]\nQQAppId=appid1\nQQAppKey=appkey1\nWXAppId=chatid1\nMSDKKey=sdkkey1\n"
                + "MidasEnv=test\nMQURL=http://127.0.0.1:9\n");
        // another app's data goes into the script as quoted text
        host(new Intent().putExtra("platform", "QQHall").putExtra("messageExt", "it's m1").putExtra("from", "hall\\'s"));
        assertEquals(Arrays.asList("appid1", "appkey1", "chatid1", "sdkkey1", "test", "http://127.0.0.1:9"), Arrays.asList(
                SSDK.gQQAppId, SSDK.gQQAppKey, SSDK.gWXAppId, SSDK.gMSDKKey, SSDK.gMidasPayEnv, SSDK.gMQURL));
        idleUntil(() -> scripts(NOTIFY).size() == 1);
        String szUid = json(scripts(NOTIFY).get(0)).getString("uid");
        // the ext JSON encodes hall\'s as hall\\'s, and quoting it for the script then escapes
        // each backslash and the apostrophe, giving hall\\\\\'s.
        assertEquals("OnSdkEvent.OnWakeupNotify(0,3,'" + szUid + "','it\\'s m1','{\"from\":\"hall\\\\\\\\\\'s\"}')",
                scripts("OnSdkEvent.OnWakeupNotify(").get(0));
        // the engine asks which platform woke the game
        feedback("GetWakupPlatform", "");
        // the wake-up platform 3 reported above is given again when asked.
        assertEquals(Arrays.asList("OnSdkEvent.OnWakupPlatform(3)"), scripts("OnSdkEvent.OnWakupPlatform("));
    }

    @Test
    public void loginSignsInAndAValidRecordEntersDirectly() throws Exception {
        host(null);
        String szNotify = call(() -> SSDK.login(activity, QQ), NOTIFY);
        JSONObject user = json(szNotify);
        String szUid = user.getString("uid");
        // the uid before "={" is the same uid as inside the JSON.
        assertTrue(szNotify.startsWith(NOTIFY + "'" + szUid + "={"));
        assertTrue(szUid.length() > 0 && user.getString("token").length() > 0 && user.getString("pay_token").length() > 0
                && user.getString("pf").length() > 0 && user.getString("pfkey").length() > 0);
        assertEquals("0", user.getString("ad0"));
        assertEquals("0", user.getString("ad1"));
        // the same platform again: the record enters, no new sign-in (new tokens)
        assertEquals(szNotify, call(() -> SSDK.login(activity, QQ), NOTIFY));
        // the login state is 2 while signed in and 0 after logout.
        assertEquals("OnSdkEvent.onQueryLoginRet(2)", call(() -> feedback("QueryLoginState", ""), "OnSdkEvent.onQueryLoginRet("));
        SSDK.logout("");
        assertEquals("OnSdkEvent.onQueryLoginRet(0)", call(() -> feedback("QueryLoginState", ""), "OnSdkEvent.onQueryLoginRet("));
    }

    @Test
    public void loginWithoutNetworkRetriesUntilTheNetworkIsBack() throws Exception {
        host(null);
        Phone.setNet("none");
        SSDK.login(activity, QQ);
        // 10 s of looper time without network gives no sign-in answer, so the query's answer is
        // the only script.
        idle(10000);
        feedback("QueryLoginState", "");
        assertEquals(Arrays.asList("OnSdkEvent.onQueryLoginRet(0)"), ShadowSUtility.scripts);
        Phone.setNet("wifi");
        // a sign-in answer comes within 3 s of the network returning, and exactly one, since 10 s
        // more adds none.
        idle(3000);
        assertEquals(1, scripts(NOTIFY).size());
        idle(10000);
        assertEquals(1, scripts(NOTIFY).size());
    }

    @Test
    public void loginOnAPlatformNotInstalledAsksToInstallIt() throws Exception {
        host(null);
        // with the platform's package removed, login shows the WXInstall message instead of
        // signing in.
        shadowOf(activity.getPackageManager()).deletePackage("com.tencent.mm");
        SSDK.login(activity, "{\"loginType\":\"WX\"}");
        idle(1000);
        assertEquals(activity.getString(R.string.WXInstall), shadowOf(dialog()).getMessage().toString());
        assertTrue(scripts(NOTIFY).isEmpty());
        // the second version is now empty, where feedbackDrivesTheDevice, with the package
        // present, gets 8.0.0 twice.
        assertEquals("OnSdkEvent.OnPlatformInstRes('8.0.0','')",
                call(() -> feedback("PlatformInstInfo", ""), "OnSdkEvent.OnPlatformInstRes("));
    }

    @Test
    public void aLostRecordAsksForReloginOrLeaves() throws Exception {
        host(null);
        // asking for one's own record with no sign-in makes SSDK ask the engine to sign in again.
        feedback("QuerySelf", "");
        assertEquals(Arrays.asList("OnSdkEvent.NeedRelogin()"), ShadowSUtility.scripts);
        // the record is lost before the sign-in's answer is handled
        SSDK.login(activity, QQ);
        // signed out before the looper runs, so when the sign-in answer is handled the record is
        // gone and the engine gets Leave, never a Notify.
        WGPlatform.WGLogout();
        idleUntil(() -> scripts("OnSdkEvent.Leave()").size() == 1);
        assertTrue(scripts(NOTIFY).isEmpty());
    }

    @Test
    public void payBuildsEachPaytypesRequest() throws Exception {
        host(null);
        JSONObject user = signIn(QQ);
        // with pay result 0 the payment answers PayDone(0).
        APMidasPayAPI.setTestPayResult(0);
        assertEquals("OnSdkEvent.PayDone(0)",
                call(() -> SSDK.pay("o1", "60", "{\"server\":\"7\"}", "n", "d", "p0", "10", "", ""), "OnSdkEvent.PayDone("));
        // an ext without Paytype builds a currency request: offerId is the app id, openId the uid,
        // openKey the pay_token, zoneId the ext's server "7" and saveValue the "60" amount.
        APMidasGameRequest money = (APMidasGameRequest) APMidasPayAPI.lastRequest;
        assertEquals(Arrays.asList("appid0", user.getString("uid"), user.getString("pay_token"), "openid", "kp_actoken", "7",
                user.getString("pf"), user.getString("pfkey"), "common", "60"), Arrays.asList(money.offerId, money.openId,
                money.openKey, money.sessionId, money.sessionType, money.zoneId, money.pf, money.pfKey, money.acctType, money.saveValue));
        assertTrue(money.isCanChange);
        assertEquals(R.drawable.money, money.resId);

        // Subscribe parses serviceType "3" to 3 and autoPay "1" to true, keeps productId p1 and
        // saveValue "30", and leaves isCanChange false.
        SSDK.pay("o2", "30", "{\"Paytype\":\"Subscribe\",\"serviceType\":\"3\",\"serviceCode\":\"sc\",\"serviceName\":\"sn\","
                + "\"autoPay\":\"1\",\"remark\":\"r\"}", "n", "d", "p1", "10", "", "");
        APMidasSubscribeRequest sub = (APMidasSubscribeRequest) APMidasPayAPI.lastRequest;
        assertEquals(Arrays.asList(3, "sc", "sn", "p1", true, "r", false, "1", "30"), Arrays.asList(sub.serviceType,
                sub.serviceCode, sub.serviceName, sub.productId, sub.autoPay, sub.remark, sub.isCanChange, sub.zoneId, sub.saveValue));

        // Monthcard takes PayChangeable "1" as isCanChange true; with no autoPay given it is
        // false.
        SSDK.pay("o3", "25", "{\"Paytype\":\"Monthcard\",\"serviceType\":\"2\",\"serviceCode\":\"mc\",\"serviceName\":\"mn\","
                + "\"PayChangeable\":\"1\"}", "n", "d", "p2", "10", "", "");
        APMidasMonthRequest month = (APMidasMonthRequest) APMidasPayAPI.lastRequest;
        assertEquals(Arrays.asList(2, "mc", "mn", false, true), Arrays.asList(month.serviceType, month.serviceCode,
                month.serviceName, month.autoPay, month.isCanChange));

        // Item builds a goods request with productId p3 and the uid as openId.
        SSDK.pay("o4", "5", "{\"Paytype\":\"Item\"}", "n", "d", "p3", "10", "", "");
        APMidasGoodsRequest goods = (APMidasGoodsRequest) APMidasPayAPI.lastRequest;
        assertEquals(Arrays.asList(2, 2, "p3", false, user.getString("uid")), Arrays.asList(goods.mallType, goods.tokenType,
                goods.prodcutId, goods.isCanChange, goods.openId));
    }

    @Test
    public void payBeforeLoginSignsInThenPays() throws Exception {
        host(null);
        signIn(QQ);
        // signed out before paying: pay signs in again first, a second Notify, and then requests,
        // and with result 2 no PayDone follows.
        WGPlatform.WGLogout();
        SSDK.pay("o1", "60", "{}", "n", "d", "p0", "10", "", "");
        idleUntil(() -> APMidasPayAPI.lastRequest != null);
        idle(1000);
        assertEquals(2, scripts(NOTIFY).size());
        assertTrue(scripts("OnSdkEvent.PayDone(").isEmpty());// unpaid
        WGPlatform.WGLogout();
        APMidasPayAPI.setTestPayResult(0);
        // with result 0 the last two scripts are the third sign-in and then PayDone(0), so the
        // sign-in is finished before the pay is answered.
        SSDK.pay("o2", "60", "{}", "n", "d", "p0", "10", "", "");
        idleUntil(() -> scripts("OnSdkEvent.PayDone(").size() == 1);
        List<String> all = ShadowSUtility.scripts;
        assertEquals(Arrays.asList(scripts(NOTIFY).get(2), "OnSdkEvent.PayDone(0)"), all.subList(all.size() - 2, all.size()));
    }

    @Test
    public void getMqAveAsksTheServerWithASignedRequest() throws Exception {
        // the same local server that serves updates answers the MQ request; port 0 picks a free
        // port.
        HttpServer server = UpdateServer.start(Files.createTempDirectory("server").toFile(), 0);
        try {
            // the app key is UpdateServer.APP_KEY, so the server can check the request's
            // signature.
            write(rechargeIni(), "[Base]\nQQAppId=appid1\nQQAppKey=" + UpdateServer.APP_KEY + "\nMQURL=http://127.0.0.1:"
                    + server.getAddress().getPort() + "\n");
            host(null);
            // the server checks the signature and each platform's cookie
            for (String szType : new String[] {"WX", "QQ"}) {
                // signing out first makes each login type sign in anew.
                WGPlatform.WGLogout();
                signIn("{\"loginType\":\"" + szType + "\"}");
                assertEquals("OnSdkEvent.OnMpAveResult('{\"ret\":0,\"qualify\":1}')",
                        call(() -> feedback("GetMqAve", ",\"server\":\"5\""), "OnSdkEvent.OnMpAveResult("));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void feedbackQueriesSharesAndGroups() throws Exception {
        host(null);
        JSONObject user = signIn(QQ);
        String szSelf = call(() -> feedback("QuerySelf", ""), "OnSdkEvent.OnRelationNotify(");
        assertEquals(user.getString("uid"), json(szSelf).getString("openId"));
        // an empty friend list comes back as [] inside [==[ and ]==].
        assertEquals("OnSdkEvent.OnRelationNotify([==[[]]==])", call(() -> feedback("QueryFriends", ""), "OnSdkEvent.OnRelationNotify("));
        assertEquals("OnSdkEvent.OnShareNotify(1,0,'e1')",
                call(() -> feedback("ShareBackground", ",\"OpenId\":\"f1\",\"Ext\":\"e1\""), "OnSdkEvent.OnShareNotify("));
        String szCreated = call(() -> feedback("CreateWXGroup", ",\"unionId\":\"u1\",\"chatRoomName\":\"c\",\"chatRoomNickName\":\"k\""),
                "OnSdkEvent.OnCreateGroupWXNotify(");
        assertTrue(szCreated.startsWith("OnSdkEvent.OnCreateGroupWXNotify(1,'"));
        // the group URL is the text between the first two apostrophes of the answer.
        String szUrl = szCreated.split("'")[1];
        JSONObject wxGroup = json(call(() -> feedback("QueryWXGroup", ",\"unionId\":\"u1\""), "OnSdkEvent.OnQueryWXGroupNotify(0,"));
        assertEquals(szUrl, wxGroup.getString("chatroomurl"));
        assertEquals("OnSdkEvent.OnBindQQGroupNotify(1)", call(() -> feedback("BindQQGroup",
                ",\"unionId\":\"g1\",\"chatRoomName\":\"Guild\",\"zoneId\":\"1\",\"signature\":\"s\""), "OnSdkEvent.OnBindQQGroupNotify("));
        JSONObject qqGroup = json(call(() -> feedback("QueryQQGroupInfo", ",\"unionId\":\"g1\",\"zoneId\":\"1\""),
                "OnSdkEvent.OnQueryQQGroupNotify(0,"));
        assertEquals("Guild", qqGroup.getString("nickname"));
    }

    @Test
    public void wechatSharesGoOnWithoutAThumbnailThatCannotBeFetched() throws Exception {
        host(null);
        signIn("{\"loginType\":\"WX\"}");
        // the thumbnail file does not exist, and both shares still answer with their WXExt value.
        String szThumb = ",\"Title\":\"t\",\"Summary\":\"s\",\"URI\":\"file:///none/thumb.png\",\"WXExt\":";
        assertEquals("OnSdkEvent.OnShareNotify(1,0,'f1')", call(() -> feedback("ShareForground", szThumb + "\"f1\""), "OnSdkEvent.OnShareNotify("));
        assertEquals("OnSdkEvent.OnShareNotify(1,0,'l1')", call(() -> feedback("WxShareLink", szThumb + "\"l1\""), "OnSdkEvent.OnShareNotify("));
    }

    @Test
    public void feedbackDrivesTheDevice() throws Exception {
        host(null);
        assertEquals(String.format("OnSdkEvent.OnChannelInfo('%s' ,'%s')", WGPlatform.WGGetChannelId(), WGPlatform.WGGetRegisterChannelId()),
                call(() -> feedback("Channel", ""), "OnSdkEvent.OnChannelInfo("));
        assertEquals("OnSdkEvent.OnPlatformInstRes('8.0.0','8.0.0')", call(() -> feedback("PlatformInstInfo", ""), "OnSdkEvent.OnPlatformInstRes("));
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(sensor);
        // On "1" registers an accelerometer listener whose readings reach the native side
        // unchanged; On "0" leaves no listener.
        feedback("AccSensorOn", ",\"On\":\"1\"");
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {1f, 2f, 9.5f}).build());
        assertArrayEquals(new float[] {1f, 2f, 9.5f}, ShadowSNativeActivity.lastAcceleration, 0f);
        feedback("AccSensorOn", ",\"On\":\"0\"");
        assertTrue(shadowOf(manager).getListeners().isEmpty());
        // ScreenOn sets or clears FLAG_KEEP_SCREEN_ON on the activity's window.
        feedback("ScreenOn", ",\"On\":\"1\"");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        feedback("ScreenOn", ",\"On\":\"0\"");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void wakeupWithAnotherAccountAsksWhichToUse() throws Exception {
        ActivityController<SNativeActivity> c = host(null);
        signIn(QQ);
        // a wake-up for another openid while signed in reports 3003,2 with that openid and asks
        // through a diffnotify dialog.
        c.newIntent(new Intent().putExtra("platform", "QQ").putExtra("openid", "REMOTE1"));
        idleUntil(() -> dialog() != null);
        assertEquals(Arrays.asList("OnSdkEvent.OnWakeupNotify(3003,2,'REMOTE1','','{}')"), scripts("OnSdkEvent.OnWakeupNotify("));
        assertEquals(activity.getString(R.string.diffnotify), shadowOf(dialog()).getTitle().toString());
        // the neutral button signs in as REMOTE1 and answers SwitchUser(1).
        assertTrue(call(() -> dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(), NOTIFY).startsWith(NOTIFY + "'REMOTE1="));
        assertEquals(Arrays.asList("OnSdkEvent.SwitchUser(1)"), scripts("OnSdkEvent.SwitchUser("));
        c.newIntent(new Intent().putExtra("platform", "QQ").putExtra("openid", "REMOTE2"));
        idleUntil(() -> dialog() != null);
        // for REMOTE2 the positive button answers SwitchUser(0) and keeps REMOTE1, as the token
        // refresh shows, with no third sign-in.
        assertEquals("OnSdkEvent.SwitchUser(0)", call(() -> dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(), "OnSdkEvent.SwitchUser("));
        assertEquals("REMOTE1", json(call(SSDK::onTokenRefNotify, "OnSdkEvent.OnTokenRef(")).getString("uid"));
        assertEquals(2, scripts(NOTIFY).size());
        assertEquals(WGPlatform.WGGetChannelId(), SSDK.getInstChannel());
    }

    @Test
    public void callbackActivityHandsItsIntentToTheSdkAndFinishes() throws Exception {
        host(null);
        // WXEntryActivity finishes right in create after handing its intent on, and that intent
        // alone signs in on platform 1, with ad0 "1" where a direct login gives "0".
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("platform", "WX")).create().get();
        assertTrue(entry.isFinishing());
        idleUntil(() -> scripts(NOTIFY).size() == 1);
        JSONObject user = json(scripts(NOTIFY).get(0));
        assertTrue(scripts("OnSdkEvent.OnWakeupNotify(").get(0).startsWith("OnSdkEvent.OnWakeupNotify(0,1,'" + user.getString("uid") + "'"));
        assertEquals("1", user.getString("ad0"));
    }
}
