/*
 * Connects a game's script layer to the WGPlatform login, share and group library and to the
 * APMidasPayAPI payment library, using only static methods and static state. onCreate must run
 * first: it loads settings and calls MSDKInit, which registers observers that turn library
 * callbacks into "OnSdkEvent.*" script strings passed to SUtility.excFromUIThread. Requests such
 * as pay and the feedback commands store their inputs in mTmp* fields and set a b* pending flag.
 * When no valid login record exists they start WGLogin, and a successful login later reaches
 * handleLoginInfoReady, which runs every flagged action. Each do* method clears its own flag and
 * reads the login record again before acting.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.qq.open.SnsSigCheck;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.midas.api.IAPMidasNetCallBack;
import com.tencent.midas.api.IAPMidasPayCallBack;
import com.tencent.midas.api.request.APMidasBaseRequest;
import com.tencent.midas.api.request.APMidasGameRequest;
import com.tencent.midas.api.request.APMidasGoodsRequest;
import com.tencent.midas.api.request.APMidasMonthRequest;
import com.tencent.midas.api.request.APMidasNetRequest;
import com.tencent.midas.api.request.APMidasSubscribeRequest;
import com.tencent.msdk.api.CardRet;
import com.tencent.msdk.api.GroupRet;
import com.tencent.msdk.api.KVPair;
import com.tencent.msdk.api.LocationRet;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.ShareRet;
import com.tencent.msdk.api.WGGroupObserver;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.api.eQQScene;
import com.tencent.msdk.api.eWechatScene;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.PersonInfo;
import com.tencent.msdk.remote.api.RelationRet;
import com.tencent.msdk.tools.Logger;
import com.tencent.tmgp.mqfs.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the whole process shares one copy of the settings, pending flags and
 * request parameters. Methods that start worker threads copy the fields they need into final
 * locals before the thread starts, so a later call that overwrites a field does not change a
 * request already in flight.
 */
public class SSDK {
	//Lib & Global Variable
	public static String TAG = "MQSDK" ;
	/**
	 * Charset name that reloadSettings passes to SIniReader when it reads the settings file.
	 */
	public static String Language = "GBK";
	/**
	 * Raw JSON text of the last feedback command that stores it (the share, GetMq and GetMqAve
	 * commands). The share and query methods parse it again, and each new command overwrites it.
	 */
	public static String mTmpFeedbackParam;
	/**
	 * Created when the class is first loaded, so it is bound to the Looper of that thread. The
	 * no-argument Handler constructor throws if the thread has none. Runnables posted here, such
	 * as the delayed login handling and the 3-second login retry, run on that thread.
	 */
	public static Handler gSDKHandler = new Handler();		//SDK Handler for all async request		
	/**
	 * Set only after reloadSettings and MSDKInit both return without throwing. It stays false if
	 * onCreate's catch blocks run.
	 */
	public static boolean gSDKInited = false;				//SDK Inited flag
	/**
	 * A relative name. reloadSettings joins it to SUtility.getDataPath() with the platform
	 * separator.
	 */
	static String gSettingPath = "recharge.ini";			//SDK Setting File Path
	/**
	 * This value and the next five are defaults. reloadSettings replaces each one only when the
	 * [Base] section supplies a non-empty value. MSDKInit copies gQQAppId into both qqAppId and
	 * offerId, and every payment request also uses it as offerId.
	 */
	public static String gQQAppId= "YOUR_QQ_APP_ID";			//QQ AppID
	public static String gQQAppKey = "YOUR_QQ_APP_KEY";  	//QQ AppKey
	public static String gWXAppId = "YOUR_WX_APP_ID";	//WX AppId 
	public static String gMSDKKey = "YOUR_MSDK_KEY";
	/**
	 * Passed to APMidasPayAPI.setEnv at the end of MSDKInit, so a value loaded by reloadSettings
	 * applies only because onCreate loads settings first.
	 */
	public static String gMidasPayEnv = "release";
	/**
	 * doGetMpAvalable appends the path "/mpay/query_qualify_m" directly to this base, so a
	 * configured value needs no trailing slash.
	 */
	public static String gMQURL = "http://msdk.qq.com";
	/**
	 * An EPlatform ordinal chosen by login() or by the ScanCodeLogin command, where 0 means
	 * ePlatform_None. When OnLoginNotify gets flag -2 it uses this value to start a new login, but
	 * only if the value is non-zero.
	 */
	public static int nRequirePlatform = 0;
	/**
	 * Set to true by login() just before it calls WGLogin, and cleared by doEnterGame once the
	 * login result is processed.
	 */
	public static boolean bLoginRequired = false;
	/**
	 * The flags from here to bGetMqAve mark actions waiting for a login. handleLoginInfoReady runs
	 * each action whose flag is set, and each do* method resets its own flag at its first step, so
	 * the action runs once per request.
	 */
	public static boolean bPayrequired = false;
	public static boolean bQueryselfed = false;
	public static boolean bQueryfriend = false;
	public static boolean bShareBackground = false;
	public static boolean bShareForeground = false;
	public static boolean bSharePub = false;
	public static boolean bShareLink = false;
	public static boolean bGetMq = false;
	public static boolean bGetMqAve = false;
	public static boolean bDeeplink = false;
	/**
	 * Platform value from the latest OnWakeupNotify. The GetWakupPlatform command reports it, and
	 * it stays 0 until a wakeup arrives.
	 */
	public static int nWakupPlatform = 0;
	
	//tmp params for login & pay
	public static String mTmpSParam = "";
	/**
	 * Holds login()'s arguments so that the delayed retry can call login again with the same
	 * activity and ext string.
	 */
	public static Activity mTmpAParam = null;
	/**
	 * pay() fills this field and the ones after it. doPay and doGetMpInfo read only mTmpCustomInfo
	 * (as JSON), mTmpProductId and mTmpAmount.
	 */
	public static String mTmpOrderId = "";
	public static String mTmpAmount = "";
	public static String mTmpCustomInfo = "";
	public static String mTmpProductName = "";
	public static String mTmpProductDesc = "";
	public static String mTmpProductId = "";
	public static String mTmpRate = "";
	public static String mTmpNotifyURL = "";
	public static String mTmpExt = "";
	
	//SSDK Namespace
	/**
	 *  Validate Login State
	 *  
	 * @param bCheckRelogin
	 * 				whether check re-login
	 * @return {@link EPlatform} Plaform Type
	 */
	static int chkLoginState(boolean bCheckRelogin) {
		// Reads the stored login record into a fresh LoginRet. Its flag is 0 only when the record
		// is usable.
		LoginRet mLoginRet = new LoginRet();
        WGPlatform.WGGetLoginRecord(mLoginRet); 
        int eRet = EPlatform.ePlatform_None.ordinal();
        // If the record is unusable and bCheckRelogin is true, the script is told to log in again
        // and ePlatform_None's ordinal is returned, so each login-gated feedback command skips its
        // action. If bCheckRelogin is false, the record's platform is returned even when its flag
        // is non-zero.
        if(mLoginRet.flag!=0 && bCheckRelogin){
        	SUtility.excFromUIThread("OnSdkEvent.NeedRelogin()");
        }else {
        	eRet = mLoginRet.platform;
        }
        return eRet;
	}
	
	/**
	 *  Activity OnCreate Hook
	 *  
	 * @param savedInstanceState
	 * 				saved data
	 * @return bool
	 */
	public static boolean onCreate(Bundle savedInstanceState) {		
		boolean bRet = true;
		// Order matters: reloadSettings must fill the app ids and keys before MSDKInit copies them
		// into MsdkBaseInfo and calls setEnv.
		try {
			Log.d(TAG, "OnCreate called");
			// inited once
			reloadSettings();
			
			//Init MSDK
			MSDKInit();		
			
			gSDKInited = true;
			Log.d(TAG, "OnCreate done");
			
			//support from hall
			Intent intent = SUtility.gCurActivity.getIntent();
			if(intent != null) {
				Log.d(TAG,"onNewIntent called");
				// Gives the hall wakeup handling the first chance, and passes the intent to
				// handleCallback only when wakeUpFromHall returns false. onNewIntent repeats the
				// same two steps.
				if (!WGPlatform.wakeUpFromHall(intent)) {
					WGPlatform.handleCallback(intent);
				}
				Log.d(TAG,  "onNewIntent doned");
			}
		}catch(Exception ee) {
			ee.printStackTrace();
			bRet = false;
		}catch(Error ee) {
			ee.printStackTrace();
			bRet = false;
		}
		return bRet;
	}
	/**
	 * TransFormat For Group JSON Info (For internal use only)
	 * @param groupRet 
	 * 	direct set by internal login
	 * @return Transferred Json Object
	 */
	static JSONObject TransGroupInfoIntoJSON(GroupRet groupRet)
	{
		// Returns an empty object when the platform is neither QQ nor Weixin or when flag is
		// non-zero. QQ results give nickname/openid/key and Weixin results give
		// chatroomurl/membernum/openlist. If an exception occurs partway, the partly filled object
		// is returned.
		JSONObject result = new JSONObject();
		try {
			if(EPlatform.ePlatform_QQ.val() == groupRet.platform){
				if(groupRet.flag == 0){					
					result.put("nickname", groupRet.getQQGroupInfo().groupName);
					result.put("openid", groupRet.getQQGroupInfo().groupOpenid);
					result.put("key", groupRet.getQQGroupInfo().groupKey);
				}			
			}else if(EPlatform.ePlatform_Weixin.val() == groupRet.platform){
				if(groupRet.flag == 0){										
					result.put("chatroomurl", groupRet.getWXGroupInfo().chatRoomURL);
					result.put("membernum", groupRet.getWXGroupInfo().memberNum);
					result.put("openlist", groupRet.getWXGroupInfo().openIdList);
				}
			}
		}catch(Exception ee) {
			ee.printStackTrace();
		}
		return result;
    }
	/**
	 * a text put between '...' in a script (For internal use only): its backslashes, quotes and line ends escaped
	 */
	static String escScript(String szText)
	{
		// String.valueOf turns null into the text "null". Backslashes are doubled first so the
		// backslashes added for quotes and line ends are not doubled again. For example, it's
		// becomes it\'s, while the opposite order would give it\\'s and end the quoted text early.
		return String.valueOf(szText).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	/**
	 * TransFormat For user JSON Info (For internal use only)
	 * @param Person
	 * 	user information 
	 * @return Transferred Json Object
	 */
	static JSONObject TransPersonInfoIntoJSON(PersonInfo Person)
	{
		// org.json's put with a null value removes the key instead of storing null, so a null
		// field simply does not appear in the result. If an exception occurs, the object filled so
		// far is returned.
		JSONObject result = new JSONObject();		
		try {
			
			result.put("openId", Person.openId);
			
			result.put("gender", Person.gender);
			
			result.put("pictureSmall", Person.pictureSmall);
			
			result.put("pictureMiddle", Person.pictureMiddle);
			
			result.put("pictureLarge", Person.pictureLarge);
			
			result.put("province", Person.province);
			
			result.put("city", Person.city);
			
			result.put("gpsCity", Person.gpsCity);
			
			result.put("distance", Person.distance);
			
			result.put("isFriend", Person.isFriend);
			
			result.put("timestamp", Person.timestamp);
			
			result.put("lang", Person.lang);
			
			result.put("country", Person.country);
			
			// The field nickName is written under the lower-case key "nickname", matching the key
			// used for QQ group info.
			result.put("nickname", Person.nickName);
		
		}catch(Exception ee) {
			ee.printStackTrace();
		}
		return result;
    }
	
	/**
	 *  Download Web Image And Return BitMap (For internal use only)
	 *
	 * @param context 
	 * 	Application related Context
	 * @param szURL
	 * 	Image URL
	 * @return BitMap
	 */
    public static Bitmap GlobalFetchImage(final Context context,String szURL){
        // Returns null when the download or decode fails, because both Exceptions and Errors are
        // caught and the bitmap stays unset.
        Bitmap bitmap = null;
		try {
			ImageLoader loader = ImageLoader.getInstance();
			// The ImageLoader singleton is configured only on its first use, so the cache
			// directory and queue settings below apply to the whole process. Later calls reuse
			// that configuration.
			if(!loader.isInited()){
				//default init
				String dataPath = SUtility.getDataPath();
				// The disk cache directory sits under the app data path from
				// SUtility.getDataPath(), in a "cache" subfolder.
				File cacheDir = new File(dataPath + File.separator + "cache");
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				    .diskCache(new UnlimitedDiscCache(cacheDir))
				    .diskCacheFileCount(5) 
				    .denyCacheImageMultipleSizesInMemory()
				    .diskCacheSize(10 * 1024 * 1024) 
				    .tasksProcessingOrder(QueueProcessingType.LIFO)
				    .writeDebugLogs() // Remove for release app
				    .build();
				ImageLoader.getInstance().init(config);
			}
			DisplayImageOptions Option = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
	        // loadImageSync blocks the calling thread until the image is fetched and decoded. For
	        // this reason it is called only from the worker threads of doShareForeground and
	        // doShareLink, never on the thread that calls the share methods.
	        bitmap = loader.loadImageSync(szURL, Option);
		}catch(Exception ee) {
			ee.printStackTrace();
		}catch(Error ee) {
			ee.printStackTrace();
		}		
        return bitmap;
    }
    
    /**
	 *  INIT MSDK request  (For internal use only)
	 *
	 */
    public static void MSDKInit()
    {
    	// Settings loaded by reloadSettings become the library's base info. offerId reuses the QQ
    	// app id, the same value that the payment requests put in request.offerId.
    	MsdkBaseInfo baseInfo = new MsdkBaseInfo();
		baseInfo.qqAppId = gQQAppId;
		baseInfo.qqAppKey = gQQAppKey;
		baseInfo.wxAppId = gWXAppId;
		baseInfo.msdkKey = gMSDKKey;
		baseInfo.offerId = gQQAppId;
		baseInfo.appVersionName = SUtility.getVersionName();
		baseInfo.appVersionCode = SUtility.getVersionCode(SUtility.gCurActivity);
		// WGPlatform must be initialized with the activity before the observers and permission
		// calls below are made.
		WGPlatform.Initialized(SUtility.gCurActivity,baseInfo);
		
		WGPlatform.WGSetPermission(16777215);
		
		// Every callback of this observer catches its own exceptions, so a failure while building
		// a script string only prints a stack trace and the library's callback returns normally.
		WGPlatform.WGSetObserver(new WGPlatformObserver() {

			@Override
			public void OnLoginNotify(LoginRet loginRet) {
				try {
					Log.d(SSDK.TAG, "LoginRet flag:" + loginRet.flag + " desc:" + loginRet.desc);
					switch (loginRet.flag) {
						case 0:
							try {
								// On success the login handling is posted to gSDKHandler with a 1
								// ms delay. It therefore runs later on the handler's thread, after
								// this callback has returned, rather than inside it.
								gSDKHandler.postDelayed(new Runnable() {
								    @Override
								    public void run()
								    {	
								    	SSDK.handleLoginInfoReady();
								    }
								}, 1);
							}catch(Exception ee) {				
								ee.printStackTrace();
							}catch(Error ee) {
								ee.printStackTrace();
							}
						break;
						// These listed flags produce the same LoginFailed(flag) script as the
						// default branch. For example, flag 2002 yields
						// "OnSdkEvent.LoginFailed(2002)".
						case 1002:
						case 1003:
						case 2000:
						case 2001:
						case 2002:
						case 2004:{
								String szScript = String.format("OnSdkEvent.LoginFailed(%d)",loginRet.flag);
								SUtility.excFromUIThread(szScript);
						}
						break;
						// Flag -2 sends no script event. It starts a new login with the platform
						// last requested, but only if one was requested (nRequirePlatform is
						// non-zero).
						case -2: {
								if (SSDK.nRequirePlatform != 0) {
									// The stored value is an ordinal, so indexing values()
									// recovers the same EPlatform constant that login() chose.
									WGPlatform.WGLogin(EPlatform.values()[SSDK.nRequirePlatform]);
								}
						}
						break;
						default:{
								String szCScript = String.format("OnSdkEvent.LoginFailed(%d)",loginRet.flag);
								SUtility.excFromUIThread(szCScript);
							break;
						}
					}
				}catch(Exception ee) {
					ee.printStackTrace();
				}
			}

			@Override
			public void OnShareNotify(ShareRet shareRet) {
	        	try {
	        		// Success calls OnShareNotify with the arguments (1, 0, ext). Failure calls it
	        		// with (0, flag, ext). extInfo is inserted between single quotes exactly as
	        		// received.
	        		if(0 == shareRet.flag){
	        			Log.d(SSDK.TAG, "share sucess ");
	        			SUtility.excFromUIThread(String.format("OnSdkEvent.OnShareNotify(%d,0,'%s')",1, shareRet.extInfo));
	        		}else{
	        			Log.d(SSDK.TAG, "share failed , ret: " + shareRet.toString());	        			
	        			SUtility.excFromUIThread(String.format("OnSdkEvent.OnShareNotify(%d,%d,'%s')",0,shareRet.flag,shareRet.extInfo));
	        		}
	        	}catch(Exception ee) {
					ee.printStackTrace();
				}
			}

			@Override
			public void OnWakeupNotify(WakeupRet wakeupRet) {
				try {
					// The platform is recorded first, so GetWakupPlatform can report it even if
					// building the script later throws.
					nWakupPlatform = wakeupRet.platform;
					Log.d(SSDK.TAG,
							"LoginRet flag:" + wakeupRet.flag + " desc:" + wakeupRet.desc + "wakeup flag:"
									+ nWakupPlatform);
					JSONObject result = new JSONObject();
					// The extInfo key/value pairs are flattened into one JSON object. Null entries
					// are skipped, and a repeated key keeps the last value because put replaces
					// the earlier one.
					for (int nIdx = 0; nIdx < wakeupRet.extInfo.size(); nIdx++) {
						KVPair kv = wakeupRet.extInfo.get(nIdx);
						if (kv != null) {
							result.put(kv.key, kv.value);
						}
					}
					// Each string argument passes through escScript because it sits inside single
					// quotes. This includes the JSON text, whose own characters would otherwise
					// end the quoted text.
					String szScripts = String.format("OnSdkEvent.OnWakeupNotify(%d,%d,'%s','%s','%s')", wakeupRet.flag,
							wakeupRet.platform, escScript(wakeupRet.open_id), escScript(wakeupRet.messageExt), escScript(result.toString()));
					SUtility.excFromUIThread(szScripts);
					// Only flags other than 0, 3004 and 3002 are examined further. Of those, 3003
					// opens the account-choice dialog, and 3001 and every other value do nothing
					// beyond the script call above.
					if (wakeupRet.flag != 0 && 3004 != wakeupRet.flag
							&& 3002 != wakeupRet.flag) {
						if (wakeupRet.flag == 3003) {
							SSDK.showDiffLogin();
						} else if (wakeupRet.flag == 3001) {

						}
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}

			@Override
			public void OnAddWXCardNotify(CardRet cardRet) {
			}

			@Override
			public void OnRelationNotify(RelationRet relationRet) {
				try {
					switch (relationRet.flag) {
					// Only flag 0 reaches the script. Any other flag is dropped silently. Each
					// person becomes one JSON object in the array, in the order the library
					// returned them.
					case 0:{
						JSONArray result = new JSONArray();
						for (int nIdx = 0; nIdx < relationRet.persons.size(); nIdx++) {
							result.put(SSDK.TransPersonInfoIntoJSON(relationRet.persons.get(nIdx)));
						}
						// The JSON array is placed between [==[ and ]==] instead of single quotes,
						// so it is not passed through escScript.
						String szScript = String.format("OnSdkEvent.OnRelationNotify([==[%s]==])", result.toString());
						SUtility.excFromUIThread(szScript);
					}
					break;
					default:
						break;
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}

			@Override
			public void OnLocationNotify(RelationRet relationRet) {
			}

			@Override
			public void OnLocationGotNotify(LocationRet locationRet) {

			}

			@Override
			public void OnFeedbackNotify(int i, String s) {

			}

			@Override
			public String OnCrashExtMessageNotify() {
				return null;
			}

			@Override
			public byte[] OnCrashExtDataNotify() {
				// This is the extra data attached to crash reports. It is always these fixed
				// bytes, encoded in the platform default charset.
				return "MQFS Dump".getBytes();
			}
		});
		
		// For group queries, Weixin and QQ results use two argument shapes: success sends (0,
		// 'json') and failure sends (errorCode, flag). Results for any other platform are ignored.
		WGPlatform.WGSetGroupObserver(new WGGroupObserver() {	
			public void OnQueryGroupInfoNotify(GroupRet groupRet)
			{			
				Logger.d(SSDK.TAG, "flag:" + groupRet.flag + ";errorCode：" +groupRet.errorCode +";desc:" + groupRet.desc ) ;
				if(EPlatform.ePlatform_Weixin.val() == groupRet.platform){
					if(groupRet.flag == 0){
						JSONObject rObj = SSDK.TransGroupInfoIntoJSON(groupRet);
						// rObj is inserted between single quotes as it is, without escScript.
						SUtility.excFromUIThread(String.format("OnSdkEvent.OnQueryWXGroupNotify(%d,'%s')",0,rObj.toString()));														
					}else{
						SUtility.excFromUIThread(String.format("OnSdkEvent.OnQueryWXGroupNotify(%d,%d)",groupRet.errorCode,groupRet.flag));
					}
				}else if(EPlatform.ePlatform_QQ.val() == groupRet.platform){
					if(groupRet.flag == 0){
						JSONObject rObj = SSDK.TransGroupInfoIntoJSON(groupRet);
						SUtility.excFromUIThread(String.format("OnSdkEvent.OnQueryQQGroupNotify(%d,'%s')",0,rObj.toString()));									
					}else{
						SUtility.excFromUIThread(String.format("OnSdkEvent.OnQueryQQGroupNotify(%d,%d)",groupRet.errorCode,groupRet.flag));
					}
				}					
			}		
			
			public void OnBindGroupNotify(GroupRet groupRet)
			{
				try {
					Logger.d(SSDK.TAG, "flag:" + groupRet.flag + ";errorCode：" + groupRet.errorCode + ";desc:" + groupRet.desc);
					// Bind reports 1 for success and 0 for failure. Unbind, below, uses the
					// opposite scheme: 0 for success and the error code for failure.
					if (groupRet.flag == 0) {
						SUtility.excFromUIThread("OnSdkEvent.OnBindQQGroupNotify(1)");
					} else {
						SUtility.excFromUIThread("OnSdkEvent.OnBindQQGroupNotify(0)");
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				} catch (Error ee) {
					ee.printStackTrace();
				}
			}		
			
			public void OnUnbindGroupNotify(GroupRet groupRet)
			{
				Logger.d(SSDK.TAG, "flag:" + groupRet.flag + ";errorCode：" + groupRet.errorCode + ";desc:" + groupRet.desc);
				if (groupRet.flag == 0) {
					SUtility.excFromUIThread("OnSdkEvent.OnUnbindQQGroupNotify(0)");
				} else {
					SUtility.excFromUIThread(String.format("OnSdkEvent.OnUnbindQQGroupNotify(%d)", groupRet.errorCode));
				}
			}		
			
			public void OnQueryQQGroupKeyNotify(GroupRet groupRet)
			{
				Logger.d(SSDK.TAG, "flag:" + groupRet.flag + ";errorCode：" + groupRet.errorCode + ";desc:" + groupRet.desc);
				if (groupRet.flag == 0) {
					// On success the script receives 0 and the group key. On failure it receives
					// only the error code.
					SUtility.excFromUIThread(String.format("OnSdkEvent.OnQueryQQGroupKeyNotify(%d,'%s')", 0, groupRet.getQQGroupInfo().groupKey));
				} else {
					SUtility.excFromUIThread(String.format("OnSdkEvent.OnQueryQQGroupKeyNotify(%d)", groupRet.errorCode));
				}
			}		
			
			public void OnJoinWXGroupNotify(GroupRet groupRet)
			{
				Logger.d(SSDK.TAG, "flag:" + groupRet.flag + ";errorCode：" + groupRet.errorCode + ";desc:" + groupRet.desc);
				if (groupRet.flag == 0) {
					// Success sends (1, chat-room URL, 0, 0). Failure sends (0, nil, errorCode,
					// flag), with the nil word written literally into the script.
					SUtility.excFromUIThread(String.format("OnSdkEvent.OnJoinWXGroupNotify(%d,'%s' , 0 , 0 )", 1, groupRet.getWXGroupInfo().chatRoomURL));
				} else {
					SUtility.excFromUIThread(String.format("OnSdkEvent.OnJoinWXGroupNotify(%d , nil , %d , %d )", 0, groupRet.errorCode, groupRet.flag));
				}
			}		
			
			public void OnCreateWXGroupNotify(GroupRet groupRet)
			{
				try {
					Logger.d(SSDK.TAG, "flag:" + groupRet.flag + ";errorCode：" + groupRet.errorCode + ";desc:" + groupRet.desc);
					if (groupRet.flag == 0) {
						// The script function name is OnCreateGroupWXNotify, with a different word
						// order from the Join event. It uses the same four-argument shape: (1,
						// url, 0, 0) for success and (0, nil, errorCode, flag) for failure.
						SUtility.excFromUIThread(String.format("OnSdkEvent.OnCreateGroupWXNotify(%d,'%s',%d,%d)", 1, groupRet.getWXGroupInfo().chatRoomURL, 0,0));
					} else {
						SUtility.excFromUIThread(String.format("OnSdkEvent.OnCreateGroupWXNotify(%d,nil,%d,%d)", 0, groupRet.errorCode, groupRet.flag));
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				} catch (Error ee) {
					ee.printStackTrace();
				}
			}	
     });
		
		// The payment library is set up last, using the activity and the environment string loaded
		// from settings. Its logging is always turned on.
		APMidasPayAPI.init(SUtility.gCurActivity);
		APMidasPayAPI.setEnv(gMidasPayEnv);
		APMidasPayAPI.setLogEnable(true);		
    }
    
    /**
	 *  refresh token request  (For internal use only)
	 *
	 */
	public static void onTokenRefNotify() {
		try {
			LoginRet mLoginRet = new LoginRet();
			WGPlatform.WGGetLoginRecord(mLoginRet);
			// An unusable record is only logged. The script gets no OnTokenRef call in that case.
			if (mLoginRet.flag != 0) {
				Log.d(TAG, "onTokenRefNotify Login record unuseable");		

			} else {
				String szUid = mLoginRet.open_id;
				String szToken = mLoginRet.getAccessToken();
				String szAd0 = "0";
				// ad0 is "1" only for Weixin and "0" for QQ and every other platform, while ad1 is
				// always "0". doEnterGame builds the same payload.
				if (mLoginRet.platform == EPlatform.ePlatform_QQ.ordinal()) {
					szAd0 = "0";
				} else if (mLoginRet.platform == EPlatform.ePlatform_Weixin.ordinal()) {
					szAd0 = "1";
				}

				String szAd1 = "0";
				JSONObject jsonMessage = new JSONObject();
				jsonMessage.put("pf", mLoginRet.pf);
				jsonMessage.put("pfkey", mLoginRet.pf_key);
				jsonMessage.put("uid", szUid);
				jsonMessage.put("token", szToken);
				jsonMessage.put("pay_token", mLoginRet.getTokenByType(2)); // 支付相关
				jsonMessage.put("ad0", szAd0);
				jsonMessage.put("ad1", szAd1);
				// The JSON goes straight into single quotes. Unlike doEnterGame, no uid prefix is
				// added.
				String szScript = String.format("OnSdkEvent.OnTokenRef('%s')", jsonMessage.toString());
				SUtility.excFromUIThread(szScript);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	/**
	 *  Login info ready  (For internal use only)
	 *
	 */
    public static void handleLoginInfoReady()
    {
    	// Entering the game comes first, so the script gets the login payload before any queued
    	// action runs. The queued actions follow in a fixed order: pay, self query, friend query,
    	// the shares, then the two MQ queries.
    	doEnterGame();	
    	
    	if(bPayrequired) doPay();
    	if(bQueryselfed) doQuerySelf();
    	if(bQueryfriend) doQueryFriend();
    	if(bShareBackground) doShareBackground();
    	if(bShareForeground) doShareForeground();
    	if(bShareLink) doShareLink();
    	if(bSharePub) doSharePub();
    	if(bGetMq) doGetMp();
    	if(bGetMqAve) doGetMpAvalable();
    }
    
  //Entry Game Scene
  	public static void doEnterGame()
  	{
  		try {
  			// The flag is cleared before the record is checked, so a failed record still ends the
  			// pending login state.
  			bLoginRequired = false;		
  			LoginRet mLoginRet = new LoginRet();
  			WGPlatform.WGGetLoginRecord(mLoginRet); 
  			if(mLoginRet.flag != 0){
  				Log.d(TAG,"Login record unuseable"); 
  	            // An unusable record logs out and tells the script to leave the game through
  	            // doPassiveLogout.
  	            doPassiveLogout();
  			}else{	  			
  				String szUid = mLoginRet.open_id;
  				String szToken = mLoginRet.getAccessToken();
  				String szAd0 = "0";
  				if(mLoginRet.platform == EPlatform.ePlatform_QQ.ordinal()){
  					szAd0 = "0";
  				}else if(mLoginRet.platform == EPlatform.ePlatform_Weixin.ordinal()){
  					szAd0 = "1";
  				}						 
  				String szAd1 = "0";
  				
  				JSONObject jsonMessage = new JSONObject();
  				jsonMessage.put("pf",mLoginRet.pf);
  				jsonMessage.put("pfkey",mLoginRet.pf_key);
  				jsonMessage.put("uid",szUid);
  				jsonMessage.put("token",szToken);
  				jsonMessage.put("pay_token",mLoginRet.getTokenByType(2));	//支付相关
  				jsonMessage.put("ad0",szAd0);
  				jsonMessage.put("ad1",szAd1);
  				// The uid is joined to the JSON with "=" inside one quoted argument. For example,
  				// uid A1 gives Notify('A1={"pf":...}'), with the JSON containing the other six
  				// fields.
  				String szScript = String.format("OnSdkEvent.Notify('%s=%s')",szUid,jsonMessage.toString());
  				SUtility.excFromUIThread(szScript);					
  			}
  		}catch(Exception ee) {
  			ee.printStackTrace();
  		}
  	}
  	/**
  	 *  Query Self
  	 * 
  	 */
  	public static void doQuerySelf()
  	{
  		try {
  			bQueryselfed = false;
  			LoginRet mLoginRet = new LoginRet();
  	    	WGPlatform.WGGetLoginRecord(mLoginRet);
  	    	if(mLoginRet.flag!=0){
  	    		Log.d(TAG, "doQuerySelf because loginrecord lost");  	    	
  	    	}else{
  	    		// Only the Weixin ordinal selects the Weixin query. Every other platform value,
  	    		// QQHall included, goes to the QQ query.
  	    		if(mLoginRet.platform == EPlatform.ePlatform_Weixin.ordinal()){
                    WGPlatform.WGQueryWXMyInfo();
                }else{
                	WGPlatform.WGQueryQQMyInfo();
                }
  	    	}
  		}catch(Exception ee) {
			ee.printStackTrace();
		} 
  	}
  	/**
  	 *  Query Friends
  	 * 
  	 */
  	public static void doQueryFriend()
  	{
  		try {
	  		bQueryfriend = false;
	  		LoginRet mLoginRet = new LoginRet();
	    	WGPlatform.WGGetLoginRecord(mLoginRet);
	    	if(mLoginRet.flag!=0){
	    		Log.d(TAG, "doQueryFriend because loginrecord lost");  	    	
	    	}else{
	    		// The platform is chosen the same way as in doQuerySelf: Weixin picks the Weixin
	    		// friend query, and any other value picks QQ.
	    		if(mLoginRet.platform == EPlatform.ePlatform_Weixin.ordinal()){
					WGPlatform.WGQueryWXGameFriendsInfo();
				}else{
					WGPlatform.WGQueryQQGameFriendsInfo();
				}	
	    	} 
  		}catch(Exception ee) {
			ee.printStackTrace();
		} 
  	}
  	
  	/**
  	 * Each entry is written as key=value followed by the separator, so the result has a trailing
  	 * separator and an empty map gives "". Keys and values are not encoded, and HashMap order is
  	 * unspecified. For example, {a=1, b=2} with "&" gives "a=1&b=2&" or "b=2&a=1&".
  	 */
  	public static String toParams(HashMap<String, String> param,String spli) {
        Iterator<Map.Entry<String, String>> iter = param.entrySet().iterator();
        StringBuilder buffer = new StringBuilder(1024);
        while (iter.hasNext() ) {
            Map.Entry<String, String> entry = iter.next();
            buffer.append(entry.getKey()).append("=").append(entry.getValue()).append(spli);
        }
        return buffer.toString();
    }
  
  	/**
  	*  Deeplink
  	* 
  	*/
  	public static void doDeeplink()
  	{
  		try {
  	  	    bDeeplink = false;
  	  	    // A copy taken before the thread starts, so a later feedback command that replaces
  	  	    // mTmpFeedbackParam cannot change the link this thread opens.
  	  	    final String szParam = mTmpFeedbackParam;
  	  	    new Thread() {
  	              public void run(){  	             
  	     	    		try {
  	     	    			LoginRet mLoginRet = new LoginRet();
  	     	    	    	WGPlatform.WGGetLoginRecord(mLoginRet);
  	     	    	    	if(mLoginRet.flag!=0){
  	     	    	    		Log.d(TAG, "doShareBackground because loginrecord lost");  	    	
  	     	    	    	}else{            
  	     	    	 			// Only the "link" key is read. If it is missing, optString returns
  	     	    	 			// "" and that empty string is passed to WGOpenUrl.
  	     	    	 			JSONObject jsonMessage = new JSONObject(szParam);
  	     	    	 			String szLink = jsonMessage.optString("link");
  	     	    	 			WGPlatform.WGOpenUrl(szLink);
  	     	                }
  	     	    		}catch(Exception ee) {
  	     					ee.printStackTrace();
  	     				}
  	              }	
  	            }.start();  
  		}catch(Exception ee) {
			ee.printStackTrace();
		} 
  	      
  	}
  	
  	/**
  	*  get Mq Avalable
  	* 
  	*/
  	public static void doGetMpAvalable()
  	{
  		try{
  		// The flag is cleared at once. The HTTP request runs on a new thread because Android does
  		// not allow network I/O on the main thread.
  		bGetMqAve = false;
        
  		final String szParam = mTmpFeedbackParam;
  		new Thread() {
              public void run(){
              	try
              	{
              		JSONObject jsonMessage = new JSONObject(szParam);
     	 			String sServer = jsonMessage.optString("server");
     	 			// optString returns "" for a missing key, so an absent server falls back to
     	 			// zone "1".
     	 			if(sServer==null|| sServer.length()==0){
     	 				sServer = "1";
     	 			}     	 		
     	    		LoginRet mLoginRet = new LoginRet();
     	    		WGPlatform.WGGetLoginRecord(mLoginRet); 
                    if(mLoginRet.flag==0){
                    		String method = "GET";
                    		String uri = "/mpay/query_qualify_m";
                    		// The app key gets a trailing "&" before it is handed to the signer.
                    		String appkey = gQQAppKey + "&";
                    		HashMap<String, String> params = new HashMap<String, String>();
                    		params.put("openid", mLoginRet.open_id);
                    		// openkey is the access token for Weixin and token type 2 for all
                    		// other platforms. The payment requests in doPay make the same choice.
                    		if(mLoginRet.platform == EPlatform.ePlatform_Weixin.ordinal()){
                    			params.put("openkey", mLoginRet.getAccessToken());
                            }else{
                            	params.put("openkey", mLoginRet.getTokenByType(2));
                            }	                    		
                    		
                    		params.put("appid", gQQAppId);
                    		// The timestamp is in whole seconds.
                    		params.put("ts", Long.toString(System.currentTimeMillis() / 1000));
                    		params.put("pf", mLoginRet.pf);
                    		params.put("pfkey", mLoginRet.pf_key);
                    		params.put("zoneid", sServer);
                    		params.put("userip", SUtility.getLocalIP());
                    		// 生成请求串
                    		String sig = SnsSigCheck.makeSig(method, uri, params, appkey);
                    		params.put("sig", SnsSigCheck.encodeUrl(sig));
                    		try {

                    			// 拼url
                    			String url = gMQURL + uri + "?" + toParams(params,"&");
                    			// 拼cookie
                    			HashMap<String, String> cookies = new HashMap<String, String>();
                    			
                    			// These cookie session pairs are the same values that doPay puts
                    			// in request.sessionId and request.sessionType for each platform.
                    			if(mLoginRet.platform == EPlatform.ePlatform_Weixin.ordinal()){
                    				cookies.put("session_id", "hy_gameid");
                                    cookies.put("session_type", "wc_actoken");
                                }else{
                                	cookies.put("session_id", "openid");
                                	cookies.put("session_type", "kp_actoken");
                                }	 
                    			cookies.put("org_loc", SnsSigCheck.encodeUrl(uri));
                    			// This produces a ";"-separated cookie string with a trailing ";".
                    			// For example, for QQ:
                    			// session_id=openid;session_type=kp_actoken;org_loc=...; in
                    			// HashMap order.
                    			String cookie = toParams(cookies,";");

                    			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    			// 设置请求方式
                    			conn.setRequestMethod(method);
                    			// 设置cookie
                    			conn.addRequestProperty("Cookie", cookie);
                    			// 连接超时3秒
                    			conn.setConnectTimeout(3000);
                    			conn.setReadTimeout(3000);
                    			// 发出连接
                    			conn.connect();

                    			InputStream is = conn.getInputStream();
                    			// 读取结果
                    			byte[] buf = new byte[1024];
                    			StringBuffer sBuffer = new StringBuffer();
                    			while (true) {
                    				// The body is read in 1024-byte chunks, and each chunk is
                    				// decoded as UTF-8 on its own. The text is sent to the script
                    				// only once, after read returns -1.
                    				int n = is.read(buf);
                    				if (n != -1) {
                    					sBuffer.append(new String(buf, 0, n, "UTF-8"));
                    				} else {
                    					String result = sBuffer.toString();                    					                 		
                    		    		if(result != null)
                    		        	{ 
                    	              		// The response body is inserted between single quotes
                    	              		// without escScript.
                    	              		String szScript = String.format("OnSdkEvent.OnMpAveResult('%s')",result);                    		
                    	              		SUtility.excFromUIThread(szScript);
                    	                }
                    					break;
                    				}
                    			}
                    		} catch (Exception e) {
                    			throw new RuntimeException(e);
                    		}
                    
                    }else{
                    	Log.d(TAG, "doGetMpAvalable because loginrecord lost");                 	
                    }
     	 		}catch(Exception ee) {
     				ee.printStackTrace();
     			}
              }
  		}.start();
  			
  		}catch(Exception ee) {
			ee.printStackTrace();
		} 
  	
  	}
  	
  	/**
  	*  Share Background
  	* 
  	*/
  	public static void doShareBackground()
  	{
  		try {
  		// This method runs on the caller's thread, because it fetches no images, while the
  		// foreground and link shares use worker threads.
  		bShareBackground = false;
  		LoginRet mLoginRet = new LoginRet();
    	WGPlatform.WGGetLoginRecord(mLoginRet);
    	if(mLoginRet.flag!=0){
    		Log.d(TAG, "doShareBackground because loginrecord lost");  	    	
    	}else{    
    		if(mLoginRet.platform == EPlatform.ePlatform_Weixin.ordinal()){
    			// The Weixin message reads its extra data from the key "WXExt", while the QQ
    			// branch below reads it from "Ext".
    			JSONObject jsonMessage = new JSONObject(mTmpFeedbackParam);
			  	String szOpenId = jsonMessage.optString("OpenId"); 
			  	String szTitle = jsonMessage.optString("Title"); 
			  	String szSummary = jsonMessage.optString("Summary"); 
			  	String szMediaId = jsonMessage.optString("MediaId"); 
			  	String szMessage = jsonMessage.optString("Message"); 
			  	String szGameTag = jsonMessage.optString("GameTag"); 
			  	String szExtInfo = jsonMessage.optString("WXExt"); 
			  	WGPlatform.WGSendToWXGameFriend(szOpenId, szTitle, szSummary, szMessage, szGameTag, szMediaId, szExtInfo);
            }else{
            	JSONObject jsonMessage = new JSONObject(mTmpFeedbackParam);
			  	int nAct = 0;
			  	try {
			  		// A missing or non-numeric "Act" makes parseInt throw NumberFormatException.
			  		// That is caught here, and nAct stays 0. For example, {"Act":""} sends 0 and
			  		// {"Act":"1"} sends 1.
			  		nAct = Integer.parseInt(jsonMessage.optString("Act")); 
			  	}catch(NumberFormatException nfe) {  
			  		nfe.printStackTrace();
			  	}  
			  	String szOpenId = jsonMessage.optString("OpenId"); 
			  	String szTitle = jsonMessage.optString("Title"); 
			  	String szSummary = jsonMessage.optString("Summary"); 
			  	String szTargetUrl = jsonMessage.optString("TargetUrl"); 
			  	String szURL = jsonMessage.optString("Url"); 
			  	String szPreviewTxt = jsonMessage.optString("PreviewTxt"); 
			  	String szGameTag = jsonMessage.optString("GameTag"); 
			  	String szExtInfo = jsonMessage.optString("Ext"); 
				WGPlatform.WGSendToQQGameFriend(nAct, szOpenId, szTitle, szSummary, szTargetUrl, szURL, szPreviewTxt, szGameTag, szExtInfo);
            }             		
        }  
  		}catch(Exception ee) {
			ee.printStackTrace();
		} 
  	}
  	
  	/**
  	*  Share Foreground
  	* 
  	*/
  	public static void doShareForeground()
  	{
  		try {
        bShareForeground = false;
  		
  		// The thread is needed because GlobalFetchImage blocks on the network. The parameter is
  		// copied first so that later commands cannot change it.
  		final String szParam = mTmpFeedbackParam;
  		new Thread() {
            public void run(){
            	
            	try
            	{
            		LoginRet mLoginRet = new LoginRet();
         	    	WGPlatform.WGGetLoginRecord(mLoginRet);
         	    	if(mLoginRet.flag!=0){
         	    		Log.d(TAG, "doShareForeground because loginrecord lost");  	    	
         	    	}else{    
         	    		if(mLoginRet.platform == EPlatform.ePlatform_Weixin.ordinal()){
         	    			JSONObject jsonMessage = new JSONObject(szParam);
         	  			  	
         	  			  	String szTitle = jsonMessage.optString("Title"); 
         	  			  	String szSummary = jsonMessage.optString("Summary"); 
         	  			  	
         	  			  	String szURI = jsonMessage.optString("URI");
         			        int thumbDataLen = 0;
         			        byte[] thumbData = null;
         	  			    // A thumbnail is sent only when URI is non-empty and the download
         	  			    // succeeds. Otherwise thumbData stays null and its length 0. PNG is
         	  			    // lossless, so the quality value 100 has no effect.
         	  			    if (szURI.length() != 0) {	        			               				    	     
         			            Bitmap btmp = GlobalFetchImage(SUtility.gCurActivity, szURI);
         			            if (btmp != null) {
         			            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
         			            	btmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
         			            	thumbData = baos.toByteArray();
         			            	try {
         			            		baos.close();
         			            	} catch (IOException e) {
         			            		e.printStackTrace();
         			            	}
         			            	thumbDataLen=thumbData.length;
         			            }
        					}
         	  			  	String szGameTag = jsonMessage.optString("GameTag"); 
         	  			  	String szExtInfo = jsonMessage.optString("WXExt"); 
         	  			  	
         	  			  	WGPlatform.WGSendToWeixin(szTitle, szSummary, szGameTag, thumbData,thumbDataLen,szExtInfo);
                        }else{
                        	JSONObject jsonMessage = new JSONObject(szParam);
                        	int nScene = 0;
                        	try {
                        		// A missing or non-numeric "Scene" leaves 0. A number outside
                        		// eQQScene's range makes values()[nScene] throw, and the catch
                        		// below prints the error and the share is skipped.
                        		nScene = Integer.parseInt(jsonMessage.optString("Scene")); 
                        	}catch(NumberFormatException nfe) {  
                        		nfe.printStackTrace();
                        	}                  	  			  	
                        	eQQScene enScene = eQQScene.values()[nScene];                        	
           			  		String szTitle = jsonMessage.optString("Title"); 
           			  		String szSummary = jsonMessage.optString("Summary");
           			  		String szTargetURL = jsonMessage.optString("TargetUrl");
                          	String szURI = jsonMessage.optString("URI");
                          	String szLocalURI = jsonMessage.optString("URILocal");                        			
                    		// A non-empty "URILocal" is used in preference to "URI". The last
                    		// argument is the character length of the chosen path string, not a
                    		// byte count of any image.
                    		String szImageFinalURL = szLocalURI;
                    		if(szImageFinalURL== null || szImageFinalURL.length()==0){
                    			szImageFinalURL = szURI;
                    		}
                    		
                    					
           			  		WGPlatform.WGSendToQQ(enScene, szTitle, szSummary, szTargetURL, szImageFinalURL, szImageFinalURL.length());
                        	
                        }  
         	    		
         	          }  	  
            	}catch(Exception ee) {
    				ee.printStackTrace();
    			}
            }
  		}.start();
  		}catch(Exception ee) {
			ee.printStackTrace();
		}   		
  	     
  	}
  	
  	/**
  	*  Share Publish
  	* 
  	*/
  	public static void doSharePub()
  	{
  		try {
  		bSharePub = false;	
  		// The inner catch already handles anything thrown after the flag is reset, so the outer
  		// one only covers the assignment itself.
  		try {
    		LoginRet mLoginRet = new LoginRet();
     	    WGPlatform.WGGetLoginRecord(mLoginRet);
     	    if(mLoginRet.flag!=0){
     	    	Log.d(TAG, "doSharePub because loginrecord lost");  	    	
     	    }else{    
     	    	if(mLoginRet.platform == EPlatform.ePlatform_Weixin.ordinal()){
     	    		JSONObject jsonMessage = new JSONObject(mTmpFeedbackParam);
               	
              	  	// Weixin publishing reads "Path", "Action", "GameTag", "WXExt" and "Scene",
              	  	// while the QQ branch reads only "Scene" and "Path".
              	  	String szURI = jsonMessage.optString("Path");
              	  	String szAction = jsonMessage.optString("Action");
              	  	String szGameTag = jsonMessage.optString("GameTag"); 
              	  	String szExtInfo = jsonMessage.optString("WXExt"); 
	                int nScene = 0;
	             	try {
	             		nScene = Integer.parseInt(jsonMessage.optString("Scene")); 
	             	}catch(NumberFormatException nfe) {  
	             		nfe.printStackTrace();
	             	} 
	             	// The scene index is not range-checked. An out-of-range value throws, the
	             	// inner catch prints it, and nothing is shared.
	             	eWechatScene enScene = eWechatScene.values()[nScene];	                  	
	                WGPlatform.WGSendToWeixinWithPhotoPath(enScene,szGameTag,szURI,szExtInfo,szAction);
                }else{
                	JSONObject jsonMessage = new JSONObject(mTmpFeedbackParam);
                	int nScene = 0;
                	try {
                		nScene = Integer.parseInt(jsonMessage.optString("Scene")); 
                	}catch(NumberFormatException nfe) {  
                		nfe.printStackTrace();
                	}                  	
                	eQQScene enScene = eQQScene.values()[nScene];                
                    String szURI = jsonMessage.optString("Path");
                    WGPlatform.WGSendToQQWithPhoto(enScene,szURI);  			        			  	  	
                }   
     	     }  	
    	}catch(Exception ee){
    		ee.printStackTrace();
    	}
  		
  		}catch(Exception ee) {
			ee.printStackTrace();
		}   		
  	}   	
  	
  	
  	/**
  	*  Share Link
  	* 
  	*/
  	public static void doShareLink()
  	{
  		try {
        bShareLink = false;
  		final String szParam = mTmpFeedbackParam;
  		new Thread() {
            public void run(){
            	try
            	{
            		LoginRet mLoginRet = new LoginRet();
         	    	WGPlatform.WGGetLoginRecord(mLoginRet);
         	    	if(mLoginRet.flag!=0){
         	    		Log.d(TAG, "doShareLink because loginrecord lost");  	    	
         	    	}else{    
         	    		// Only Weixin logins share a link. For any other platform the request is
         	    		// logged and then dropped, with no script event.
         	    		if(mLoginRet.platform == EPlatform.ePlatform_Weixin.ordinal()){
         	    			JSONObject jsonMessage = new JSONObject(szParam);
         	  			  	
         	  			  	String szTitle = jsonMessage.optString("Title"); 
         	  			  	String szSummary = jsonMessage.optString("Summary"); 
         	  			  	String szURI = jsonMessage.optString("URI");
         			        int thumbDataLen = 0;
         			        byte[] thumbData = null;
         	  			    if (szURI.length() != 0) {	        			               				    	     
         			            Bitmap btmp = GlobalFetchImage(SUtility.gCurActivity, szURI);
         			            if (btmp != null) {
         			            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
         			            	btmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
         			            	thumbData = baos.toByteArray();
         			            	try {
         			            		baos.close();
         			            	} catch (IOException e) {
         			            		e.printStackTrace();
         			            	}
         			            	thumbDataLen=thumbData.length;
         			            }
        					}
         	  			  	String szTargetUrl = jsonMessage.optString("TargetUrl");
         	  			  	String szGameTag = jsonMessage.optString("GameTag"); 
         	  			  	String szExtInfo = jsonMessage.optString("WXExt"); 
         	  			  	
         	  			  	int nScene = 0;
                        	try {
                        		nScene = Integer.parseInt(jsonMessage.optString("Scene")); 
                        	}catch(NumberFormatException nfe) {  
                        		nfe.printStackTrace();
                        	}                  	  			  	
                        	// Scene defaults to 0 when missing or non-numeric, and the value
                        	// indexes eWechatScene directly.
                        	eWechatScene enScene = eWechatScene.values()[nScene];   
         	  			  	
         	  			  	WGPlatform.WGSendToWeixinWithUrl(enScene,szTitle, szSummary, szTargetUrl, szGameTag, thumbData, thumbDataLen, szExtInfo);
                        }else{
                        	Log.d(TAG, "doShareLink is invalid for qq");
                        }  
         	    		
         	          }  	    		
            	}catch(Exception ee) {
    				ee.printStackTrace();
    			}
            }
  		}.start();
  		}catch(Exception ee) {
			ee.printStackTrace();
		}   		
  	     
  	}   	    	
	/**
     * @category 4. get mq info 
     * 
     */		
	public static void doGetMpInfo() {
		try {
			// The parameters come from mTmpCustomInfo, which pay() stores, not from the feedback
			// parameter. No pending flag exists for this method, so it runs only when called
			// directly.
			JSONObject jsonMessage = new JSONObject(mTmpCustomInfo);
			String sPayType = jsonMessage.optString("Paytype");
			// The defaults are Paytype "Money" and PayChangeable "1". server gets no default here,
			// so a missing key sends an empty zoneId.
			if(sPayType==null || sPayType.length()==0){
				sPayType = "Money";
			}
			String sServer = jsonMessage.optString("server");
			String sPayChangeAble = jsonMessage.optString("PayChangeable");  
			if(sPayChangeAble==null || sPayChangeAble.length()==0){
				sPayChangeAble = "1";
			}			
			LoginRet mLoginRet = new LoginRet();
			WGPlatform.WGGetLoginRecord(mLoginRet);
			if (mLoginRet.flag != 0) {
				Log.d(TAG, "doGetMpInfo failed because loginrecord lost");
			} else {
				APMidasBaseRequest request;
				// "Money" uses a game request. Any other pay type uses a goods request for
				// mTmpProductId with mallType and tokenType both 2.
				if(sPayType.equals("Money")){
					request = new APMidasGameRequest();
				}else{	
					APMidasGoodsRequest toUse = new APMidasGoodsRequest();
					toUse.mallType = 2;
					toUse.tokenType = 2;
					toUse.prodcutId = mTmpProductId;
					request = toUse;
				}
					
				
				request.openId = mLoginRet.open_id;
				
                if(mLoginRet.platform == EPlatform.ePlatform_Weixin.ordinal()){
                	request.offerId = gQQAppId;
                	request.openKey = mLoginRet.getAccessToken();  
                	request.sessionId = "hy_gameid";
                	request.sessionType = "wc_actoken";
                }else{
                	request.offerId = gQQAppId;
                	request.openKey = mLoginRet.getTokenByType(2);
                	request.sessionId = "openid";
                	request.sessionType = "kp_actoken";
                }	            
				request.zoneId = sServer;
				request.pf = mLoginRet.pf;
				request.pfKey = mLoginRet.pf_key;
				request.acctType = "common";
				if (sPayChangeAble.equals("1")) {
					request.isCanChange = true;
				} else {
					request.isCanChange = false;
				}
				// Money requests carry the amount that pay() stored, while goods requests always
				// query with "1".
				if(sPayType.equals("Money")){
					request.saveValue = mTmpAmount;
				}else{
					request.saveValue = "1";
				}				
				
				request.resId = R.drawable.money;
				// The "mp" info query reports back only to the log. No script event is sent for
				// finish, stop or error.
				APMidasPayAPI.getInfo(SUtility.gCurActivity, "mp", request, new IAPMidasNetCallBack(){
					@Override
					public void MidasNetStop(String reqType){
						Log.d("IAPMidasNetCallBack", "MidasNetStop"); 
					}
					@Override
					public void MidasNetFinish(String reqType, String result){
						Log.d("IAPMidasNetCallBack", "MidasNetFinish:<" + reqType + ">" + result);
					}
					@Override
					public void MidasNetError(String reqType, int resultCode, String resultMsg){
						Log.d("IAPMidasNetCallBack", "MidasNetError:" + resultCode + ":" + resultMsg);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void doGetMp() {
		try {
			bGetMq = false;
			// The server comes from the feedback JSON with no default, so if it is missing the
			// request goes out with an empty zoneId.
			JSONObject jsonMessage = new JSONObject(mTmpFeedbackParam);
			String sServer = jsonMessage.optString("server");
			LoginRet mLoginRet = new LoginRet();
			WGPlatform.WGGetLoginRecord(mLoginRet);
			if (mLoginRet.flag != 0) {
				Log.d(TAG, "doGetMp failed because loginrecord lost");
			} else {
				APMidasNetRequest request = new APMidasNetRequest();
				request.openId = mLoginRet.open_id;
				
                if(mLoginRet.platform == EPlatform.ePlatform_Weixin.ordinal()){
                	request.offerId = gQQAppId;
                	request.openKey = mLoginRet.getAccessToken();  
                	request.sessionId = "hy_gameid";
                	request.sessionType = "wc_actoken";
                }else{
                	request.offerId = gQQAppId;
                	request.openKey = mLoginRet.getTokenByType(2);
                	request.sessionId = "openid";
                	request.sessionType = "kp_actoken";
                }		
                request.zoneId = sServer;
				request.pf = mLoginRet.pf;
				request.pfKey = mLoginRet.pf_key;				
				request.reqType = APMidasNetRequest.NET_REQ_MP;
				// NET_REQ_MP results, like the getInfo results, are only logged and never passed
				// to the script.
				APMidasPayAPI.launchNet(SUtility.gCurActivity, request, new IAPMidasNetCallBack() {
					@Override
					public void MidasNetStop(String reqType) {
						Log.d("IAPMidasNetCallBack", "MidasNetStop");
					}

					@Override
					public void MidasNetFinish(String reqType, String result) {
						Log.d("IAPMidasNetCallBack", "MidasNetFinish:<" + reqType + ">" + result);
					}

					@Override
					public void MidasNetError(String reqType, int resultCode, String resultMsg) {
						Log.d("IAPMidasNetCallBack", "MidasNetError:" + resultCode + ":" + resultMsg);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
  	
	/**
     * @category 3. pay
     * 
     */  
	public static void doPay() {
		try {
			// The flag is cleared before parsing, so a malformed custom-info JSON ends the pending
			// payment without retrying.
			bPayrequired = false;
			JSONObject jsonMessage = new JSONObject(mTmpCustomInfo);
			String sPayType = jsonMessage.optString("Paytype");
			if(sPayType==null || sPayType.length()==0){
				sPayType ="Money";
			}
			String sServer = jsonMessage.optString("server");
			if(sServer==null || sServer.length()==0){
				sServer = "1";
			}			
			String sPayChangeAble = jsonMessage.optString("PayChangeable");
			// A missing PayChangeable depends on the pay type: "1" for Money and "0" for every
			// other type. For example, {"Paytype":"Goods"} leads to isCanChange false and a goods
			// request.
			if(sPayChangeAble==null || sPayChangeAble.length()==0){
				if(sPayType.equals("Money")){
					sPayChangeAble = "1";
				}else{
					sPayChangeAble = "0";
				}
			}
			LoginRet mLoginRet = new LoginRet();
			WGPlatform.WGGetLoginRecord(mLoginRet);
			if (mLoginRet.flag != 0) {
				Log.d(TAG, "doPay failed because loginrecord lost");
			} else {
				APMidasBaseRequest request;
				if (sPayType.equals("Money")) {
					request = new APMidasGameRequest();
				} else if (sPayType.equals("Subscribe")) {
					APMidasSubscribeRequest toUse = new APMidasSubscribeRequest();
					
					int nServiceType = 1;
					try {
						// serviceType defaults to 1 when missing or non-numeric.
						nServiceType = Integer.parseInt(jsonMessage.optString("serviceType"));
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
					toUse.serviceType = nServiceType;

					toUse.serviceCode = jsonMessage.optString("serviceCode");
					toUse.serviceName = jsonMessage.optString("serviceName");
					toUse.productId = mTmpProductId;
					toUse.autoPay = false;
					toUse.remark = jsonMessage.optString("remark"); 
					try {
						// autoPay becomes true only when "autoPay" parses to exactly 1. A missing
						// key throws NumberFormatException and leaves it false.
						int nAutoPay = Integer.parseInt(jsonMessage.optString("autoPay"));
						if (nAutoPay == 1) {
							toUse.autoPay = true;
						}
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
					request = toUse;
				} else if (sPayType.equals("Monthcard")) {
					// A Monthcard request reads the same service fields as Subscribe but sets no
					// productId or remark.
					APMidasMonthRequest toUse = new APMidasMonthRequest();
					int nServiceType = 1;
					try {
						nServiceType = Integer.parseInt(jsonMessage.optString("serviceType"));
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
					toUse.serviceType = nServiceType;
					toUse.serviceCode = jsonMessage.optString("serviceCode");
					toUse.serviceName = jsonMessage.optString("serviceName");
					toUse.autoPay = false;
					try {
						int nAutoPay = Integer.parseInt(jsonMessage.optString("autoPay"));
						if (nAutoPay == 1) {
							toUse.autoPay = true;
						}
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
					request = toUse;
				} else {
					APMidasGoodsRequest toUse = new APMidasGoodsRequest();
					toUse.mallType = 2;
					toUse.tokenType = 2;
					toUse.prodcutId = mTmpProductId;
					request = toUse;
				}

				request.openId = mLoginRet.open_id;
				
                if(mLoginRet.platform == EPlatform.ePlatform_Weixin.ordinal()){
                	request.offerId = gQQAppId;
                	request.openKey = mLoginRet.getAccessToken();  
                	request.sessionId = "hy_gameid";
                	request.sessionType = "wc_actoken";
                }else{
                	request.offerId = gQQAppId;
                	request.openKey = mLoginRet.getTokenByType(2);
                	request.sessionId = "openid";
                	request.sessionType = "kp_actoken";
                }	
				request.zoneId = sServer;
				request.pf = mLoginRet.pf;
				request.pfKey = mLoginRet.pf_key;
				request.acctType = "common";
				if (sPayChangeAble.equals("1")) {
					request.isCanChange = true;
				} else {
					request.isCanChange = false;
				}
				// Every pay type, subscriptions included, sends the amount stored by pay() as
				// saveValue.
				request.saveValue = mTmpAmount;
				request.resId = R.drawable.money;
				APMidasPayAPI.launchPay(SUtility.gCurActivity, request, new IAPMidasPayCallBack() {
					@Override
					public void MidasPayCallBack(APMidasResponse response) {
						Log.d(SSDK.TAG, "MidasPayCallBack called");
						// Only result code 0 reaches the script, as PayDone(0). Other result codes
						// and the need-login callback are only logged.
						if (response.getResultCode() == 0) {
							SUtility.excFromUIThread("OnSdkEvent.PayDone(0)");
						}
					}

					@Override
					public void MidasPayNeedLogin() {
						Log.d(SSDK.TAG, "MidasPayNeedLogin called");
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
  	
  	/**
  	 *  Show invalid account
  	 * 
  	 */
	public static void showInvalidAccount(int nSwitch)
	{
		// The argument repeats the dialog button that failed: 0 for the local account and 1 for
		// the remote account.
		String szScripts = String.format("OnSdkEvent.DiffLoginFailed(%d)",nSwitch);
		SUtility.excFromUIThread(szScripts);
	}
	
  	/**
  	 *  Show Different Account Alert
  	 * 
  	 */
	public static void showDiffLogin()
	{
		// The dialog offers two buttons and no negative one. AlertDialog is cancelable by default,
		// so the back key can dismiss it without any switch or script event.
		AlertDialog.Builder builder = new AlertDialog.Builder(SUtility.gCurActivity);
	
		builder.setTitle(R.string.diffnotify);
		builder.setMessage(R.string.diffdetail);
		builder.setPositiveButton(R.string.localaccount, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Toast.makeText(SUtility.gCurActivity, R.string.uselocalaccount, Toast.LENGTH_LONG).show();
				// WGSwitchUser(false) keeps the local account. A false result reports
				// DiffLoginFailed(0), and a true result reports SwitchUser(0).
				if(!WGPlatform.WGSwitchUser(false)){
					//Must ReStart game
					SSDK.showInvalidAccount(0);
				}else{
					String szScripts = String.format("OnSdkEvent.SwitchUser(%d)",0);
					SUtility.excFromUIThread(szScripts);
				}				
			}
		});

		builder.setNeutralButton(R.string.remoteaccount, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Toast.makeText(SUtility.gCurActivity, R.string.useremoteaccount, Toast.LENGTH_LONG).show();
				// WGSwitchUser(true) takes the remote account and reports through the same pair of
				// events, with index 1.
				if(!WGPlatform.WGSwitchUser(true)){
					//Must ReStart game
					SSDK.showInvalidAccount(1);
				}else{
					String szScripts = String.format("OnSdkEvent.SwitchUser(%d)",1);
					SUtility.excFromUIThread(szScripts);
				}				
			}
		});

		builder.show();
	}
	public static void doPassiveLogout()
	{
		try {
	   		Log.d(SSDK.TAG,"doPassiveLogout called");
	   		// Logout runs before the script is told to leave, so the script's Leave handling
	   		// already sees the platform logged out.
	   		WGPlatform.WGLogout();
	   		SUtility.excFromUIThread("OnSdkEvent.Leave()");
	   		Log.d(SSDK.TAG, "doPassiveLogout done");
		}catch(Exception ee) {
			ee.printStackTrace();
		}catch(Error ee) {
			ee.printStackTrace();
		}  
	}
	
  	/**
  	 *  reloadSettings
  	 * 
  	 */
	public static void reloadSettings()
  	{
		try {
			// Reads data-path/recharge.ini, decoded with the Language charset. Keys are looked up
			// in the [Base] section.
			SIniReader reader = new SIniReader(SUtility.getDataPath() + File.separator + gSettingPath, Language);
			String val;
			val = reader.getValue("Base", "QQAppId");
			// Empty values keep the current default instead of clearing it, so a partial settings
			// file overrides only the keys it contains.
			if (val.length() > 0) {
				gQQAppId = val;
			}
			val = reader.getValue("Base", "QQAppKey");
			if (val.length() > 0) {
				gQQAppKey = val;
			}
			val = reader.getValue("Base", "WXAppId");
			if (val.length() > 0) {
				gWXAppId = val;
			}
			val = reader.getValue("Base", "MSDKKey");
			if (val.length() > 0) {
				gMSDKKey = val;
			}			
			val = reader.getValue("Base", "MidasEnv");
			if (val.length() > 0) {
				gMidasPayEnv = val;
			}
			val = reader.getValue("Base", "MQURL");
			if (val.length() > 0) {
				gMQURL = val;
			}
		}catch(IOException ee) {
			ee.printStackTrace();
		}catch(Error ee) {
			
		}
	}

	public static void onResume() {
		try {
			Log.d(TAG, "onResume called");
			WGPlatform.onResume();
			Log.d(TAG, "onResume done");
		} catch (Exception ee) {
			ee.printStackTrace();
		} catch (Error ee) {
			ee.printStackTrace();
		}
	}

	public static void onPause() {
		try {
			Log.d(TAG, "onPause called");
			WGPlatform.onPause();
			Log.d(TAG, "onPause doned");
		} catch (Exception ee) {
			ee.printStackTrace();
		} catch (Error ee) {
			ee.printStackTrace();
		}
	}
  	
	public static void onStop() {
		try {
			Log.d(TAG, "onStop called");
			WGPlatform.onStop();
			Log.d(TAG, "onStop doned");
		} catch (Exception ee) {
			ee.printStackTrace();
		} catch (Error ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Unlike the other lifecycle hooks, onStart forwards nothing to WGPlatform and only logs.
	 */
	public static void onStart() {
		try {
			Log.d(TAG, "onStart called");
			Log.d(TAG, "onStart doned");
		} catch (Exception ee) {
			ee.printStackTrace();
		} catch (Error ee) {
			ee.printStackTrace();
		}
	}

	public static void onRestart() {
		try {
			Log.d(TAG, "onRestart called");
			WGPlatform.onRestart();
			Log.d(TAG, "onRestart doned");
		} catch (Exception ee) {
			ee.printStackTrace();
		} catch (Error ee) {
			ee.printStackTrace();
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			Log.d(TAG, "onActivityResult called");
			WGPlatform.onActivityResult(requestCode, resultCode, data);
			Log.d(TAG, "onActivityResult doned");
		} catch (Exception ee) {
			ee.printStackTrace();
		} catch (Error ee) {
			ee.printStackTrace();
		}
	}

	public static void onNewIntent(Intent intent) {
		try {
			// The activity's intent is replaced first, so later getIntent calls see the new one.
			// Then the same hall-or-callback handling as onCreate runs.
			SUtility.gCurActivity.setIntent(intent);
			Log.d(TAG, "onNewIntent called");
			if (!WGPlatform.wakeUpFromHall(intent)) {
				WGPlatform.handleCallback(intent);
			}
			Log.d(TAG, "onNewIntent doned");
		} catch (Exception ee) {
			ee.printStackTrace();
		} catch (Error ee) {
			ee.printStackTrace();
		}
	}

	public static void onDestroy() {
		try {
			Log.d(TAG, "onDestroy called");
			// The library's method is spelled onDestory, and it receives the current activity.
			WGPlatform.onDestory(SUtility.gCurActivity);
			Log.d(TAG, "onDestroy doned");
		} catch (Exception ee) {
			ee.printStackTrace();
		} catch (Error ee) {
			ee.printStackTrace();
		}
	}  	
  	
    /**
     * Returns "" instead of propagating any Exception or Error from the channel lookup.
     */
    public static String getInstChannel() {
    	try{    	
    	   return WGPlatform.WGGetChannelId();
        }catch(Exception ee) {
			ee.printStackTrace();
			return "";
		}catch(Error ee) {
			ee.printStackTrace();
			return "";
		}
    }
    /**
     * This method and the empty hooks after it have no body. All setup happens in onCreate.
     */
    public static void init(Activity activtiy,String gameId) {
    }
    public static void onSaveInstanceState(Bundle outState) {
    }
    public static void login(Activity activtiy, String ext) {
    	try{
    	 
		  Log.d(TAG, "login....");
		  SUtility.nativeLog("SDKLog: Request login");
		  // Both arguments are kept in static fields so the retry below can call login again with
		  // them.
		  SSDK.mTmpAParam = activtiy;
		  SSDK.mTmpSParam = ext;
		  // With no network, the login retries itself every 3 seconds through gSDKHandler. This
		  // repeats until a check finds a network, and nothing else is done meanwhile.
		  if(SUtility.getNetState() == SUtility.SNET_NULL){   
			    // no network: retry login later
			    try{
			    	SSDK.gSDKHandler.postDelayed(new Runnable() {
		   			         public void run()
		   			         {	
		   			    		 SUtility.nativeLog("SDKLog: Try reconnect login");
		   			    		 SSDK.login(SSDK.mTmpAParam,SSDK.mTmpSParam);
		   			         }
		   			    }, 3000);
			    }catch(Exception ee) {				
				  ee.printStackTrace();
			    }catch(Error ee) {
				  ee.printStackTrace();
			    }
		  }else{
			    String sLoginParam = ext;
			   	// An empty ext means a Weixin login. An unknown loginType leaves ePlatform_None's
			   	// ordinal, and the later WGLogin then receives EPlatform.values()[0].
			   	if(ext.length() == 0){
			   		sLoginParam = "{\"loginType\":\"WX\"}";
			   	}
			   	String sPlatform = new JSONObject(sLoginParam).optString("loginType");
			   	nRequirePlatform= EPlatform.ePlatform_None.ordinal();
			   	if(sPlatform.equals("QQ")){
			   		nRequirePlatform= EPlatform.ePlatform_QQ.ordinal();
			   	}else if(sPlatform.equals("WX")){
			   		nRequirePlatform= EPlatform.ePlatform_Weixin.ordinal();
			   	}else if(sPlatform.equals("HA")){
			   		nRequirePlatform= EPlatform.ePlatform_QQHall.ordinal();
			   	}
			   	
			   	// If Weixin is requested but not installed, only a notice dialog is shown, and its
			   	// button does nothing. No login is attempted and the script gets no event.
			   	if(nRequirePlatform == EPlatform.ePlatform_Weixin.ordinal() 
			   	&& !WGPlatform.WGIsPlatformInstalled(EPlatform.ePlatform_Weixin)){
			   		AlertDialog.Builder builder = new AlertDialog.Builder(SUtility.gCurActivity);
					builder.setTitle(R.string.tishi);
					builder.setMessage(R.string.WXInstall);
					builder.setPositiveButton(R.string.str_commit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { 
							
						}
					});
					builder.show();	 
			   	}else{
				    LoginRet mLoginRet = new LoginRet();
                    WGPlatform.WGGetLoginRecord(mLoginRet);	
				   	// A stored record for another platform leads to a new login with the requested
				   	// platform. A valid record for the same platform enters the game at once
				   	// without logging in. For example, {"loginType":"QQ"} with a valid QQ record
				   	// calls doEnterGame directly.
				   	if(mLoginRet == null ||mLoginRet.platform != nRequirePlatform){
				   		SSDK.bLoginRequired = true;
				   		WGPlatform.WGLogin(EPlatform.values()[nRequirePlatform]);
				   	}else{
				   		if(mLoginRet.flag==0){
				   			SSDK.doEnterGame();
                        }else{
                        	SSDK.bLoginRequired = true;
                        	// If the record is for the same platform but unusable, the login call
                        	// passes ePlatform_None instead of the requested platform.
                        	WGPlatform.WGLogin(EPlatform.ePlatform_None);
                        }	
			     	}  
			   	}	
		 	}	       		
    	}catch(Exception ee) {
			ee.printStackTrace();
		}catch(Error ee) {
			ee.printStackTrace();
		}
    }
    public static void logout(String ext) {
    	try{
    		Log.d(TAG, "logout....");
    		// ext is ignored. Unlike doPassiveLogout, no Leave event is sent to the script.
    		WGPlatform.WGLogout();
        }catch(Exception ee) {
			ee.printStackTrace();
		}catch(Error ee) {
			ee.printStackTrace();
		}    	
    }
    public static void setAuth(String token, String userName) {
    	//nothing todo
    }
    public static void pay( String orderId, String amount, String customInfo,
    		 String productName, String productDesc, String productId, String rate,
    		 String notifyURL, String ext) {
    	try{
    	 Log.d(TAG, String.format("Paying..custominfo:%s",customInfo));
    	 // All parameters are stored before the login check, because doPay may run later from
    	 // handleLoginInfoReady and reads them from these fields.
    	 SSDK.mTmpOrderId = orderId;
    	 SSDK.mTmpAmount = amount;
    	 SSDK.mTmpCustomInfo = customInfo;
    	 SSDK.mTmpProductName = productName;
    	 SSDK.mTmpProductDesc = productDesc;
    	 SSDK.mTmpProductId = productId;
    	 SSDK.mTmpRate = rate;
    	 SSDK.mTmpNotifyURL = notifyURL;
    	 SSDK.mTmpExt = ext;	 
    	 LoginRet mLoginRet = new LoginRet();
         WGPlatform.WGGetLoginRecord(mLoginRet);	
	     // Without a usable record, the payment is marked pending and a login starts. The login
	     // observer's success path then reaches doPay. With a usable record, payment starts at
	     // once.
	     if(mLoginRet==null ||mLoginRet.flag != 0){
	    	 SSDK.bPayrequired = true;
	    	 WGPlatform.WGLogin(EPlatform.ePlatform_None);
	     }else{
	    	 SSDK.doPay();
	     }
    	}catch(Exception ee) {
			ee.printStackTrace();
		}catch(Error ee) {
			ee.printStackTrace();
		}
    }
    public static void userCenter(String ext) {
    }
    public static void enterBBS(String ext) {
    }
    public static int deinit() {
    	// This always returns 1 and shuts nothing down.
    	return 1;
    }
    public static void onConfigChged(Configuration config) {
    	
    }
    public static void feedback(String sParam) {
    	try{
    	    // sParam must be a JSON object with a "Cmd" key. Invalid JSON throws, the outer catch
    	    // prints it, and nothing runs. An unknown Cmd is ignored with no event.
    	    JSONObject jsonMessage = new JSONObject(sParam);
        	String sCmd = jsonMessage.optString("Cmd"); 
        	Log.d(TAG, sCmd);
        	
        	if(sCmd.equals("TriggerWeb")){
        		Log.d(TAG, "TriggerWeb");
        		String sURL = jsonMessage.optString("URL");	
        		Intent intent = new Intent();    
		        // The URL opens with ACTION_VIEW. If no activity can handle it, startActivity
		        // throws, and the outer catch prints the error.
		        intent.setAction(Intent.ACTION_VIEW);    
		        Uri content_url = Uri.parse(sURL);   
		        intent.setData(content_url);  
		        SUtility.gCurActivity.startActivity(intent);  
        	}else if(sCmd.equals("ScreenOn")){
        		String sOn = jsonMessage.optString("On");
        		// "On" must be numeric. A missing or non-numeric value throws
        		// NumberFormatException, the outer catch prints it, and the screen setting is left
        		// unchanged.
        		if(Integer.parseInt(sOn) == 1){
        			Log.d(TAG, "ScreenOn");
        			SUtility.screenWakeOn(true);
        		}else{
        			Log.d(TAG, "ScreenOff");
        			SUtility.screenWakeOn(false);
        		}
        		
        	}else if(sCmd.equals("AccSensorOn")){
        		String sOn = jsonMessage.optString("On");
        		if(Integer.parseInt(sOn) == 1){
        			Log.d(TAG, "AccSensorOn");
        			// The cast assumes the current activity is an SNativeActivity. Any other type
        			// throws ClassCastException, which the outer catch prints.
        			SNativeActivity actvity = (SNativeActivity)SUtility.gCurActivity;
                    actvity.reqAccSensor(true);
        		}else{
        			Log.d(TAG, "AccSensorOff");
        			SNativeActivity actvity = (SNativeActivity)SUtility.gCurActivity;
                    actvity.reqAccSensor(false);
        		}
        	}else if(sCmd.equals("QuerySelf")){
        		// Login-gated commands all follow this pattern. chkLoginState(true) tells the
        		// script to log in again and skips the action when the record is unusable.
        		// Otherwise the flag is set and the do* method, which resets it, is called at
        		// once.
        		int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			SSDK.bQueryselfed = true;
        			SSDK.doQuerySelf();
        		}  
        	}else if(sCmd.equals("QueryFriends")){
        		int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			SSDK.bQueryfriend = true;
        			SSDK.doQueryFriend();
        		}   
        	}else if(sCmd.equals("ShareBackground")){
        		int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			// The parameter is stored before the share call, because the doShare* methods
        			// read it from mTmpFeedbackParam and not from an argument.
        			SSDK.mTmpFeedbackParam = sParam;
        			SSDK.bShareBackground = true;
        			SSDK.doShareBackground();
        		} 
        	}else if(sCmd.equals("ShareForground")){
        		int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			SSDK.mTmpFeedbackParam = sParam;
        			SSDK.bShareForeground = true;
        			SSDK.doShareForeground();
        		}   
        	}else if(sCmd.equals("SharePub")){
        		int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			SSDK.mTmpFeedbackParam = sParam;
        			SSDK.bSharePub = true;
        			SSDK.doSharePub();
        		}         		
            }else if(sCmd.equals("WxShareLink")){
            	int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			SSDK.bShareLink = true;        			
        			SSDK.mTmpFeedbackParam = sParam;
        			SSDK.doShareLink();
        		}         		
            }else if(sCmd.equals("GetMq")){
            	int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			SSDK.bGetMq = true;
        			SSDK.mTmpFeedbackParam = sParam;
        			SSDK.doGetMp();
        		} 
        	}else if(sCmd.equals("GetMqAve")){
        		int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			SSDK.mTmpFeedbackParam = sParam;
        			SSDK.bGetMqAve = true;
        			SSDK.doGetMpAvalable();
        		} 
        	}else if(sCmd.equals("Deeplink")){        		
        		String szLink = jsonMessage.optString("link");				
        		Log.d(TAG, String.format("URL:%s",szLink));
        		WGPlatform.WGOpenUrl(szLink);
        	}else if(sCmd.equals("GetWakupPlatform")){
        		// Reports 0 until OnWakeupNotify has recorded a platform.
        		String szScripts = String.format("OnSdkEvent.OnWakupPlatform(%d)",SSDK.nWakupPlatform);
        		SUtility.excFromUIThread(szScripts);
        	}else if(sCmd.equals("ClearBackground")){
        		SUtility.clearBackground();
        	}else if(sCmd.equals("BackGroundUpload")){
        		String sFilePath = jsonMessage.optString("FilePath");
        		String sURLPath = jsonMessage.optString("URLPath");
        		SUtility.backgroundUploadTo(sFilePath, sURLPath,false);
        	}else if(sCmd.equals("ReportByType")){
        		String szType = jsonMessage.optString("Type");
        		SUtility.UploadReportByType(szType,true);
        	}else if(sCmd.equals("Channel")){
        		String szScripts = String.format("OnSdkEvent.OnChannelInfo('%s' ,'%s')"
        		,WGPlatform.WGGetChannelId(),WGPlatform.WGGetRegisterChannelId());
        		SUtility.excFromUIThread(szScripts);
        	}else if(sCmd.equals("AddPushTag")){
        		Log.d(TAG, "AddPushTag");
        		String sTag = jsonMessage.optString("Tag");
        		WGPlatform.WGSetPushTag(sTag);
        	}else if(sCmd.equals("RmvPushTag")){     
        		Log.d(TAG, "RmvPushTag");
        		String sTag = jsonMessage.optString("Tag");
        		WGPlatform.WGDeletePushTag(sTag);
        	}else if(sCmd.equals("QueryLoginState")){
        		Log.d(TAG, "QueryLoginState");
        		LoginRet mret = new LoginRet();
                WGPlatform.WGGetLoginRecord(mret);		       		
        		String szScripts;
        		// Reports the record's platform when it is usable, and 0 otherwise.
        		if(mret != null && mret.flag == 0){
        			szScripts = String.format("OnSdkEvent.onQueryLoginRet(%d)",mret.platform);
        		}else{
        			szScripts = "OnSdkEvent.onQueryLoginRet(0)";
        		}        		
        		SUtility.excFromUIThread(szScripts);
        	}else if(sCmd.equals("CreateWXGroup")){
        		Log.d(TAG, "CreateWXGroup");
        		int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			String sUnionId = jsonMessage.optString("unionId");
            		String sChatRoomName = jsonMessage.optString("chatRoomName");
            		String sChatRoomNickName = jsonMessage.optString("chatRoomNickName");
            		WGPlatform.WGCreateWXGroup(sUnionId, sChatRoomName, sChatRoomNickName);
        		}        		
        	}else if(sCmd.equals("JoinWXGroup")){
        		Log.d(TAG, "JoinWXGroup");
        		int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			String sUnionId = jsonMessage.optString("unionId");
                	String sChatRoomNickName = jsonMessage.optString("chatRoomNickName");
                	WGPlatform.WGJoinWXGroup(sUnionId, sChatRoomNickName);
        		} 
        	}else if(sCmd.equals("QueryWXGroup")){
        		Log.d(TAG, "QueryWXGroup");
        		int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			String sUnionId = jsonMessage.optString("unionId");
                	String szOpenIdList = jsonMessage.optString("openIdList");
                	WGPlatform.WGQueryWXGroupInfo(sUnionId, szOpenIdList);
        		} 
        	}else if(sCmd.equals("BindQQGroup")){
        		Log.d(TAG, "BindQQGroup");
        		int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			String sUnionId = jsonMessage.optString("unionId");
                	String sChatRoomName = jsonMessage.optString("chatRoomName");
                	String sZoneId = jsonMessage.optString("zoneId");
                	String sSignature = jsonMessage.optString("signature");  
                	WGPlatform.WGBindQQGroup(sUnionId, sChatRoomName, sZoneId, sSignature);
        		} 
        	}else if(sCmd.equals("QueryQQGroupInfo")){
        		Log.d(TAG, "QueryQQGroupInfo");
        		int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			String sUnionId = jsonMessage.optString("unionId");
                	String sZoneId = jsonMessage.optString("zoneId");
        			WGPlatform.WGQueryQQGroupInfo(sUnionId, sZoneId);
        		} 
        	}else if(sCmd.equals("UnBindQQGroup")){
        		Log.d(TAG, "UnBindQQGroup");
        		int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			String sUnionId = jsonMessage.optString("unionId");
                	String sOpenId = jsonMessage.optString("openId");
                	// WGUnbindQQGroup takes the openId first and the unionId second, the reverse
                	// of the order in which they are read.
                	WGPlatform.WGUnbindQQGroup(sOpenId, sUnionId);
        		} 
        	}else if(sCmd.equals("QueryQQGroupKey")){
        		Log.d(TAG, "QueryQQGroupKey");
        		int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			String sOpenId = jsonMessage.optString("openId");
                	WGPlatform.WGQueryQQGroupKey(sOpenId);
        		} 
        	}else if(sCmd.equals("JoinQQGroup")){
        		Log.d(TAG, "JoinQQGroup");
        		int nCurPlatform = SSDK.chkLoginState(true);
        		if(nCurPlatform != EPlatform.ePlatform_None.ordinal()){
        			String sKey = jsonMessage.optString("key");
                	WGPlatform.WGJoinQQGroup(sKey);
        		} 
        	}else if(sCmd.equals("ShowNotice")){
        		Log.d(TAG, "ShowNotice");
            	String sKey = jsonMessage.optString("scene");
            	WGPlatform.WGShowNotice(sKey);
        	}else if(sCmd.equals("HideNotice")){
        		Log.d(TAG, "HideNotice");
            	WGPlatform.WGHideScrollNotice();
        	}else if(sCmd.equals("PlatformInstInfo")){
        		Log.d(TAG, "PlatformInstInfo");
        		// A platform that is not installed reports "". An installed one with an empty
        		// version string reports "1.0", so the script can tell installed from missing by
        		// checking for an empty string.
        		String szQQVersion = "";
        		if(WGPlatform.WGIsPlatformInstalled(EPlatform.ePlatform_QQ)){
        			szQQVersion = WGPlatform.WGGetPlatformAPPVersion(EPlatform.ePlatform_QQ);
        			if(szQQVersion.length() == 0){
        				szQQVersion = "1.0";
        			}
        		} 
        		String szWXVersion = "";
        		if(WGPlatform.WGIsPlatformInstalled(EPlatform.ePlatform_Weixin)){
        			szWXVersion = WGPlatform.WGGetPlatformAPPVersion(EPlatform.ePlatform_Weixin);
        			if(szWXVersion.length() == 0){
        				szWXVersion = "1.0";
        			} 
        		} 
        		String szScript = String.format("OnSdkEvent.OnPlatformInstRes('%s','%s')",szQQVersion,szWXVersion);
        		SUtility.excFromUIThread(szScript);
        	}else if(sCmd.equals("ScanCodeLogin")){
        		Log.d(TAG, "ScanCodeLogin");
        		String sPlatform = jsonMessage.optString("platform");	
        		// A missing or non-numeric platform leaves 0. The value becomes nRequirePlatform,
        		// so a later -2 login result retries with it. Only the Weixin ordinal picks the
        		// Weixin QR login, and every other value, 0 included, uses QQ.
        		int nPlatform = 0;
                try {
             		nPlatform = Integer.parseInt(sPlatform); 
             	}catch(NumberFormatException nfe) {  
             		nfe.printStackTrace();
             	}
                nRequirePlatform = nPlatform;
        		if(nPlatform == EPlatform.ePlatform_Weixin.ordinal()){
        			WGPlatform.WGQrCodeLogin(EPlatform.ePlatform_Weixin);   
                }else{
                	WGPlatform.WGQrCodeLogin(EPlatform.ePlatform_QQ); 
                }	
        		
        	}	
    	}catch(Exception ee) {
			ee.printStackTrace();
		}catch(Error ee) {
			ee.printStackTrace();
		}
    }
}
