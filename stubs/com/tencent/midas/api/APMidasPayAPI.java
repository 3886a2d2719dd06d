// Stand-in for the payment SDK's APMidasPayAPI (not the real SDK): charges nothing; payments answer "unpaid"
// and balance queries a zero balance, posted to the main thread. Each request is printed with its answer
// (`payment: <call> <request kind> saveValue=.. zoneId=.. openId=.. [productId=..] -> <answer>`).
//
// Test hook: APMidasPayAPI.setTestPayResult(int resultCode) sets the result code launchPay answers from then
// on (default 2, "unpaid"; 0 = paid). Nothing in the app calls it. lastRequest holds the request last given
// to launchPay, launchNet or getInfo.
package com.tencent.midas.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.midas.api.request.APMidasBaseRequest;
import com.tencent.midas.api.request.APMidasGoodsRequest;
import com.tencent.midas.api.request.APMidasNetRequest;

public class APMidasPayAPI {
    private static final String TAG = "MidasStandIn";
    private static final int RESULT_UNPAID = 2;
    private static final int ERROR_NEED_LOGIN = 1;
    private static final String ZERO_BALANCE = "{\"ret\":0,\"balance\":0}";

    private static int testPayResult = RESULT_UNPAID;
    private static String env;
    private static boolean logEnable;

    public static APMidasBaseRequest lastRequest;

    public static void setTestPayResult(int resultCode) {
        testPayResult = resultCode;
    }

    /**
     * Only logs here, while the Midas SDK's init sets the SDK up for the given activity.
     */
    public static void init(Activity activity) {
        Log.d(TAG, "init " + activity);
    }

    /**
     * The environment is only kept here and changes nothing, while in the Midas SDK it picks the
     * test or release servers.
     */
    public static void setEnv(String e) {
        env = e;
        Log.d(TAG, "setEnv " + e);
    }

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    /**
     * No payment screen opens here, while the Midas SDK's launchPay shows its own payment flow
     * before it calls back.
     */
    public static void launchPay(Activity activity, APMidasBaseRequest request, final IAPMidasPayCallBack callBack) {
        lastRequest = request;
        if (!signedIn(request)) {
            show("launchPay", request, "needs login");
            post(new Runnable() {
                public void run() {
                    callBack.MidasPayNeedLogin();
                }
            });
            return;
        }
        final APMidasResponse response = new APMidasResponse(testPayResult);
        show("launchPay", request, (testPayResult == 0 ? "paid" : "unpaid") + " (" + testPayResult + ")");
        post(new Runnable() {
            public void run() {
                callBack.MidasPayCallBack(response);
            }
        });
    }

    public static void launchNet(Activity activity, APMidasNetRequest request, IAPMidasNetCallBack callBack) {
        lastRequest = request;
        answerNet("launchNet", request.reqType, request, callBack);
    }

    public static void getInfo(Activity activity, String reqType, APMidasBaseRequest request,
            IAPMidasNetCallBack callBack) {
        lastRequest = request;
        answerNet("getInfo", reqType, request, callBack);
    }

    private static void answerNet(String call, final String reqType, APMidasBaseRequest request,
            final IAPMidasNetCallBack callBack) {
        final boolean ok = signedIn(request);
        show(call + " " + reqType, request, ok ? ZERO_BALANCE : "needs login (" + ERROR_NEED_LOGIN + ")");
        post(new Runnable() {
            public void run() {
                if (ok) {
                    callBack.MidasNetFinish(reqType, ZERO_BALANCE);
                } else {
                    callBack.MidasNetError(reqType, ERROR_NEED_LOGIN, "need login");
                }
            }
        });
    }

    private static void show(String call, APMidasBaseRequest request, String answer) {
        System.out.println("payment: " + call + " " + request.getClass().getSimpleName() + " saveValue=" + request.saveValue
                + " zoneId=" + request.zoneId + " openId=" + request.openId
                + (request instanceof APMidasGoodsRequest ? " productId=" + ((APMidasGoodsRequest) request).prodcutId : "")
                + " -> " + answer);
    }

    private static boolean signedIn(APMidasBaseRequest request) {
        return request.openId != null && request.openId.length() > 0
                && request.openKey != null && request.openKey.length() > 0;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
