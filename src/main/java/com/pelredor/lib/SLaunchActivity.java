/*
 * Runs before the native game activity and gets the device ready for it. onCreate refuses to run a
 * second copy while another launcher or game task is alive. The first window focus shows the logo
 * and video, then starts a worker thread (excLauncher). That thread checks the device, installs
 * the bundled assets into a chosen data path, drives the native updater by polling its events,
 * preloads the native libraries and finally starts SNativeActivity. Worker threads never touch
 * views themselves: they post SAT_LAUNCH_MSG_* messages to handler, which updates the progress
 * bar, texts, dialogs and activity changes on the UI thread. The flags bUIPrepared,
 * bScreenPrepared and bGamePrepared must all be set before prepareShow starts the STinyGame view,
 * and needexit decides whether leaving this activity also ends the process.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.tmgp.mqfs.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class SLaunchActivity extends Activity {

    /**
     * Time in milliseconds when curunable was last posted. moveProcess subtracts it from the
     * current time to shorten the pause before a backwards restart, so the full-bar pause stays
     * near 100 ms in total even when a step was already pending.
     */
    private long currunabletime;

    GLSurfaceView chkerView;

    /**
     * Filled from GL_VENDOR and GL_RENDERER by SUnityRender once its surface exists. They stay
     * empty strings if the GL query throws, because both exceptions and errors are only logged.
     */
    public String GPUVender = "";
    public String GPURender = "";
    /**
     * Set true at the end of SUnityRender.onSurfaceCreated whether or not the GL queries
     * succeeded. onCreate also sets it true directly after the layout is inflated.
     */
    public boolean GPUInfoReady = false;

    public int GLTryMaxr = 16;
    /**
     * Size limit in bytes for the client log file. preLog truncates the log to zero when
     * File.length() reaches 256 * 1024 = 262144 bytes, or when the file does not exist yet.
     */
    public int GLOG_CLEAN_LINE = 256 * 1024;

    /**
     * Threshold in KB for asking before an update download on a non-WiFi network.
     * processUpdateEvent compares nEventParam1 / 1024 with it, so the default 10 prompts for 10240
     * bytes or more. chkUpdatePrepare replaces it with a positive "Warningline" value from
     * launcher.cfg.
     */
    public int GUPDATE_WARNING_LINE = 10;

    /**
     * The Cfg values below are loaded by reloadLauncherCfg from launcher.cfg in the data path.
     * FilterURL and FilterURLCRC are handed to chkUpdateCfg after a successful update, and PkgName
     * goes to prepareUpdate. PkgName is forced to "" when the key is absent.
     */
    public String FilterURL = "";
    public String FilterURLCRC = "";
    /**
     * UpdateTipsURL comes from launcher.cfg. UpdateTips holds the "t0" entry of the [tips] section
     * of updatetips.ini, re-read before each update run.
     */
    public String UpdateTipsURL = "";
    public String UpdateTips = "";
    public String PkgName = "";

    /**
     * Minimal GL renderer that only reads the GPU vendor and renderer strings and then asks the
     * handler to shut down the checking view. It clears the color buffer on every frame and draws
     * nothing else.
     */
    class SUnityRender implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
            try {
                // glGetString needs a current GL context, which exists on the GL thread during
                // onSurfaceCreated. That is why the query sits here and not in the activity.
                GPURender = gl.glGetString(GL10.GL_RENDERER);
                GPUVender = gl.glGetString(GL10.GL_VENDOR);
            } catch (Exception e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            } catch (Error e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            }
            try {
                // Posted from the GL thread. handler was created with the activity on the main
                // thread, so the message is handled there. A failure to send is logged and does
                // not stop GPUInfoReady from being set.
                Message msg = new Message();
                msg.what = SAT_SHUTDOWN_CHKVIEW;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            } catch (Error e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            }
            GPUInfoReady = true;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

        }

        @Override
        public void onDrawFrame(GL10 gl) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        }
    }

    /**
     * Video screen created by preLogoScreen unless the user preference "UsrVedioCancel" is already
     * true. Worker threads poll isShowing() on it, and on logo, before showing dialogs or
     * launching the game. onResume and onPause resume and suspend it.
     */
    public SVedioScreen vLogo = null;
    /**
     * Set once by the first onWindowFocusChanged with focus. It is one of the three conditions
     * prepareShow requires.
     */
    public boolean bUIPrepared = false;
    /**
     * Set when the logo and video phase ends, from a preLogoScreen callback. It is the second
     * prepareShow condition.
     */
    public boolean bScreenPrepared = false;

    /**
     * Set by the SAT_LAUNCH_MSG_LAUNCHSHOW handler case, which chkInstall triggers through
     * launchShow. It is the third prepareShow condition.
     */
    public boolean bGamePrepared = false;

    /**
     * Reference size of the background art: a 1280x720 (16:9) frame. PrepareLauncher fits this
     * aspect into the real screen and centers the show area with bars.
     */
    public int SAT_BACK_WIDTH = 1280;
    public int SAT_BACK_HEIGHT = 720;
    public int SAT_DEFAULT_WAITTIME = 5000;//5 seconds
    public int SAT_MAX_WAITTIME = 3600000;//1 hour
    /**
     * True between onPause and onResume. launchGame spins on it, so the game activity is not
     * started while this activity is paused.
     */
    protected boolean isPausing = false;
    /**
     * Last notice text shown. The UPDATEPROCESS case skips setText when the new string is equal,
     * so repeated progress messages with the same title do not redraw the notice.
     */
    public String CurCommentTxt = "";

    /**
     * Written by the background unpack thread in chkInstall when one of its paks fails to
     * uncompress. It is read only after unpackThread.join(), which makes the write visible to the
     * installing thread.
     */
    public boolean bMultiInstFailed = false;
    public SurfaceView vPreinitSurface = null;
    /**
     * volatile because the installing thread spins on it in preInitEngine while the UI thread
     * clears it 300 ms after adding the preinit surface. Without volatile the spinning thread
     * might never see the change.
     */
    public volatile boolean bPreiniting = false;

    public boolean bForgroundLogoDone = false;

    /**
     * Retry limit for onCreate's duplicate-instance scan. The counter rises once per matching task
     * per pass, and each pass sleeps 100 ms, so one matching task gives up after about 20 × 100 ms
     * = 2 seconds.
     */
    public final int SAT_LAUNCH_MSG_LIMIT = 20;
    /**
     * Total-memory line in KB (262144) compared with SUtility.getTotalMemory() in chkSupport. Only
     * devices below it get the low-memory check.
     */
    public final int SAT_LOW_MEM_LINE_KB = 256 * 1024;
    /**
     * 48 MB in bytes, compared with ActivityManager.MemoryInfo.availMem, which is in bytes. Below
     * it, on a device under the KB line, chkSupport shows a warning but still continues.
     */
    public final int SAT_MIN_MEM_NEED_LOWLINE = 48 * 1024 * 1024;
    /**
     * 100 MB in bytes. When availMem is below it, launchGame shows limit_warning and sleeps 3
     * seconds after downloading the server list.
     */
    public final long SAT_MIN_MEM_WORNING_LOWLINE = 100 * 1024 * 1024;
    /**
     * 756 × 1024 = 774144, compared with getTotalMemory() (logged as KB). Below it chkInstall uses
     * the single-thread install path even on a multi-core device.
     */
    public final long SAT_MIN_MEM_INSTALL_LOWLINE = 756 * 1024;
    /**
     * A screen counts as too small only when both width and height in pixels are under 160. A
     * 120x800 display passes the check.
     */
    public final int SAT_MIN_SCREEN_SIZE = 160;
    /**
     * Codes for handler.what. Worker threads build these messages through helpers such as
     * updateUIProgress, cmdComment and quit, and the switch in handler turns each into a view
     * change on the UI thread.
     */
    public final int SAT_LAUNCH_MSG_UPDATEPROCESS = 0;
    public final int SAT_LAUNCH_MSG_SHOW_DLG = 1;
    public final int SAT_LAUNCH_MSG_QUIT = 2;
    public final int SAT_LAUCNCH_MSG_UPDATE_VERSIONTXT = 3;
    public final int SAT_LAUNCH_MSG_COMMENT_VISIBLE = 4;
    public final int SAT_LAUNCH_MSG_UPDATE_COMMENT_MSG = 5;
    public final int SAT_SHUTDOWN_CHKVIEW = 6;
    public final int SAT_LAUNCH_MSG_UPDATE_SMALLPROGRESS = 7;
    public final int SAT_LAUNCH_MSG_LAUNCHSHOW = 8;
    public final int SAT_LAUNCH_MSG_LAUNCHGAME = 9;
    public final int SAT_LAUNCH_MSG_PRELOAD = 10;
    public final int SAT_LAUNCH_HIDE_VERSIONTXT = 11;

    /**
     * Values returned by the native chkNeedUpdate. chkUpdateRoutine stops on STARTUPFAILED and
     * treats NONEEDUPDATE as success only when chkFullInstalled is true. Any other value,
     * including STARTUPSUCESS, runs the updater.
     */
    public final int SAT_LAUNCH_UPDATE_VERSION_STARTUPFAILED = 0;//startup version check failed.
    public final int SAT_LAUNCH_UPDATE_VERSION_STARTUPSUCESS = 1;//startup version check sucessed.
    public final int SAT_LAUNCH_UPDATE_VERSION_NONEEDUPDATE = 2;//prepare done and version check done,no need to update later...
    /**
     * Results of chkUpdate and chkUpdateRoutine, read by excLauncher. NEEDLAUNCH restarts the
     * launcher, SUCESS launches the game, FAILED shows an error and waits.
     */
    public final int SAT_LAUNCH_UPDATE_RESULT_FAILED = 0;//prepre done and all update process done,but still failed.
    public final int SAT_LAUNCH_UPDATE_RESULT_SUCESS = 1;//prepare done and all update process done,and update sucessed.
    public final int SAT_LAUNCH_UPDATE_RESULT_NEEDLAUNCH = 2;//prepare done and all update process done,but the program needs to re-launch itself.

    /**
     * Return values of processUpdateEvent. GOON keeps chkUpdateRoutine polling, and the other
     * three end the update loop with a matching SAT_LAUNCH_UPDATE_RESULT_*.
     */
    public final int SAT_LAUNCH_UPDATE_PROCESS_EVENT_GOON = 1;
    public final int SAT_LAUNCH_UPDATE_PROCESS_EVENT_FAILED = 0;
    public final int SAT_LAUNCH_UPDATE_PROCESS_EVENT_UPDATESELF = 2;
    public final int SAT_LAUNCH_UPDATE_PROCESS_EVENT_COMPLETE = 3;

    /**
     * Values of getLatestUpdateEventType. They choose between the download-progress branch and the
     * updater-state branch in processUpdateEvent.
     */
    public final int SAT_UPDATER_DOWNLOAD_EVENT = 0;
    public final int SAT_UPDATER_UPDATE_EVENT = 1;

    /**
     * Subtypes of SAT_UPDATER_UPDATE_EVENT as switched on in processUpdateEvent. FAILED and
     * USERABOART both end the update as failed, and DOWNLOADWAIT may ask the user before
     * continuing.
     */
    public final int SAT_UPDATER_EVENT_FAILED = 0;
    public final int SAT_UPDATER_EVENT_START = 1;
    public final int SAT_UPDATER_EVENT_FILESTART = 2;
    public final int SAT_UPDATER_EVENT_UPDATE_SELF = 3;
    public final int SAT_UPDATER_EVENT_SUCESS = 4;
    public final int SAT_UPDATER_EVENT_USERABOART = 5;
    public final int SAT_UPDATER_EVENT_DOWNLOADWAIT = 6;

    /**
     * Subtypes of SAT_UPDATER_DOWNLOAD_EVENT. PROCESS reports bytes of the current file, and
     * FILE_END advances the per-file counters.
     */
    public final int SAT_DOWNLOAD_FILESTAT = 2;
    public final int SAT_DOWNLOAD_EVENT_PROCESS = 3;
    public final int SAT_DOANLOAD_EVENT_FILE_END = 4;

    /**
     * 400 MB in bytes. chkInstall prefers the first storage location with more than this much free
     * space, and falls back to external or internal storage when none qualifies.
     */
    public final int SAT_MIN_KEEP_INSTALL_SPACE = 400 * 1024 * 1024;

    private final int SAT_PROGRESS_TIMER_INTERVAL = 50;

    /**
     * Largest denominator shown in the small "done/total" text during update downloads. Totals
     * above it are scaled down to it.
     */
    private int SAT_MAX_SHOW_DOWNLOAD = 3;

    /**
     * Target and step size of the animated progress bar. PrepareLauncher starts them at -1 (no
     * target) and 1, and moveProcess resets the rate to 1 before each animation.
     */
    private int progressdest;
    private int progressrate;
    private Timer progresstimer;
    private String curload = "";//current loading file info.
    /**
     * Download bookkeeping set on DOWNLOADWAIT and advanced on FILE_END. curTotalshowdownload is
     * min(total, SAT_MAX_SHOW_DOWNLOAD), and curPerline = total / shown + 1. For 7 files that
     * gives 3 shown and 3 files per bar sweep.
     */
    private int curTotaldownload = 0;
    private int curTotalshowdownload = 0;
    private int curPerline = 0;
    private int curProcessDownload = 0;
    private long curProcessSpeed = 0;
    /**
     * Worker thread started by excLauncher. Install, update and game launch all run on it so the
     * UI thread stays free to handle the posted messages.
     */
    Thread accThread;
    private Runnable accRunnable;

    /**
     * Static copy of the last title id passed to updateUIProgress. When chkInstall fails,
     * excLauncher shows this string in the error dialog, so the dialog repeats the last reported
     * failure reason.
     */
    public static int nLastProcStrId = 0;

    /**
     * The single pending progress-animation step. Every code path that posts a new step removes
     * the old one first, so only one animation chain runs at a time.
     */
    public Runnable curunable;

    /**
     * True after onCreate's instance check passes. onDestroy and the QUIT message then call
     * System.exit(0). launchGame, launchSelf and a started reinstall clear it, so finishing this
     * activity leaves the process running.
     */
    private boolean needexit = false;
    /**
     * Set at the start of launchGame. Once true, onPause no longer reports a leave through
     * SUtility.handleEnterLeave.
     */
    private boolean launchedgame = false;
    private ProgressBar progress;
    private TextView mainText;
    private SLogoScreen logo;

    private TextView versionText;
    private TextView commentText;
    private TextView smallprogressText;
    /**
     * Static, so it survives activity recreation in the same process. chkUpdate quits instead of
     * starting a second update while it is true.
     */
    public static boolean updating = false;

    /**
     * These natives resolve only after a library that provides them is loaded. In the shown flow
     * every call comes after chkUpdate has loaded gnustl_shared, compress, curl and autoupdater,
     * and downloadSvrList runs only after a successful update.
     */
    static native String getlocalVersion();

    static native String getLatestVersion();

    static native String getLatestUpdateEventDesc();

    static native int getLatestUpdateEventParam(int Index);

    static native int getLatestUpdateEventSubType();

    static native int getLatestUpdateEventType();

    static native int chkNeedUpdate();

    static native boolean isSupperVersion();

    static native boolean chkUpdateCfg(String szName, String szLocalPath, String szURL, String szCRCURL, String szCRCName, int nFlag);

    static native boolean prepareUpdate(String szDataPath, String szLibPath, String szLogPath, String szPkgName, String szABIPrefix, int nVersionCode);

    static native void downloadSvrList();

    static native boolean startUpdate(boolean bFullInstall);

    static native boolean peekUpdateEvent();

    /**
     * Writes a value back into a parameter of the current updater event. processUpdateEvent writes
     * 1 to index 2 to let a waiting download go on and 0 to cancel it.
     */
    static native void modifyLatestUpdateEventParamAsPointer(int index, int Value);

    static native boolean stopUpdate();

    static native boolean isUpdateStoped();

    static native void doneUpdate();

    private int lastP = 0;

    /**
     * Created while the activity is constructed on the main thread, so every message runs on the
     * UI thread. Worker threads change views only by sending messages here.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SAT_LAUNCH_MSG_UPDATEPROCESS: {
                    // A message without its ProgressAppendMsg returns early, skipping the progress
                    // move and super.handleMessage.
                    ProgressAppendMsg data = (ProgressAppendMsg) msg.obj;
                    if (data == null) {
                        return;
                    }
                    String appendtxt = data.appendtxt;
                    int interval = data.progressinterval;
                    // arg1 is a string resource id. processUpdateEvent sends 0 to move the bar
                    // without touching the notice text. appendtxt, when present, is joined after a
                    // space, so "Downloading" plus "3MB" shows "Downloading 3MB".
                    if (msg.arg1 != 0) {
                        Context ctx = getApplicationContext();
                        if (ctx == null) {
                            break;
                        }
                        String str = ctx.getString(msg.arg1);
                        if (appendtxt != null) {
                            str = str + " " + appendtxt;
                        }
                        if (str.length() != 0 && !str.equals(CurCommentTxt)) {
                            CurCommentTxt = str;
                            if (SUtility.gNoticeView.getVisibility() == View.INVISIBLE) {
                                SUtility.gNoticeView.setVisibility(View.VISIBLE);
                            }
                            SUtility.gNoticeView.setText(str);
                        }
                    }
                    // arg2 is the target percentage. A negative value such as the -1 used by
                    // chkSupport hides the bar instead of moving it.
                    moveProcess(msg.arg2, interval);
                    break;
                }
                case SAT_LAUNCH_MSG_SHOW_DLG:
                    try {
                        // The builder is prepared on the worker thread by showComMsg. The dialog
                        // is only created and shown here on the UI thread, and a failure is logged
                        // without rethrowing.
                        AlertDialog.Builder builder = (AlertDialog.Builder) msg.obj;
                        if (builder == null) {
                            return;
                        }
                        AlertDialog dlg = builder.create();
                        dlg.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        SUtility.appendLog(e.toString());
                    } catch (Error e) {
                        e.printStackTrace();
                        SUtility.appendLog(e.toString());
                    }
                    break;
                // Stops the tiny game first. With needexit set the whole process ends; otherwise
                // only this activity finishes, as after launchSelf or a started reinstall.
                case SAT_LAUNCH_MSG_QUIT:
                    if (shower != null) {
                        shower.Stop();
                        shower = null;
                    }
                    if (needexit) {
                        SUtility.appendLog("SAT_LAUNCH_MSG_QUIT safe out");
                        Log.d("sog_debug", "SAT_LAUNCH_MSG_QUIT SOG Safe out");
                        System.exit(0);
                    }
                    finish();
                    break;
                case SAT_LAUCNCH_MSG_UPDATE_VERSIONTXT:
                    versionText.setText((String) msg.obj);
                    break;
                case SAT_LAUNCH_MSG_COMMENT_VISIBLE:
                    commentText.setVisibility(msg.arg1 != 0 ? View.VISIBLE : View.INVISIBLE);
                    break;
                case SAT_LAUNCH_MSG_UPDATE_SMALLPROGRESS:
                    smallprogressText.setText((String) msg.obj);
                    break;
                case SAT_LAUNCH_MSG_LAUNCHSHOW:
                    bGamePrepared = true;
                    prepareShow();
                    break;
                case SAT_LAUNCH_MSG_LAUNCHGAME: {
                    if (shower != null) {
                        shower.Stop();
                        shower = null;
                    }
                    // Starts the game activity in a new task, without animation, carrying this
                    // launcher's original intent extras.
                    Intent intent = new Intent(getApplicationContext(), SNativeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.putExtras(getIntent());
                    if (logo != null && logo.curState != SLogoScreen.SAT_LOGO_STATE_DONE) {
                        //hand the running logo state over to the game activity
                        intent.putExtra("LogoShow", 1);
                        intent.putExtra("LogoState", logo.curState);
                        // Milliseconds the logo has run so far, sent along with its state so the
                        // game activity can continue the logo at the same point.
                        intent.putExtra("LogoTime", System.currentTimeMillis() - logo.startTime);
                        Log.d("PelreDor", String.format("Post Logotime:%d", System.currentTimeMillis() - logo.startTime));
                    } else {
                        intent.putExtra("LogoShow", 0);
                    }
                    startActivity(intent);
                    // The logo is dismissed now, but this activity finishes only 3000 ms after
                    // startActivity.
                    delayFinish();
                    break;
                }
                case SAT_LAUNCH_MSG_PRELOAD:
                    // Used on the non-default ABI path, where libraries must be downloaded before
                    // launchShow: it shows the frame and progress bar early so download progress
                    // is visible.
                    findViewById(R.id.mainframe).setVisibility(View.VISIBLE);
                    chkShowProgress();
                    break;
                case SAT_LAUNCH_HIDE_VERSIONTXT:
                    versionText.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Re-reads the "t0" tip of [tips] in updatetips.ini. The string goes through getBytes() and a
     * UTF-8 decode, and any failure is logged with UpdateTips unchanged.
     */
    void refreshUpdateTips() {
        try {
            String updateTipsLocalPath = SUtility.getDataPath() + File.separator + "updatetips.ini";
            SIniReader s = new SIniReader(updateTipsLocalPath, SSDK.Language);
            UpdateTips = EncodingUtils.getString(s.getValue("tips", "t0").getBytes(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }
    }

    /**
     * Called after a successful chkInstall. It saves gamesettings.ini's DumpURL into the "global"
     * preferences, storing "" when the file cannot be read, then loads the Cfg keys from
     * launcher.cfg. If launcher.cfg cannot be opened, the fields keep their previous values.
     */
    void reloadLauncherCfg() {
        try {
            SharedPreferences pref = getSharedPreferences("global", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            String dmpURL = "";
            try {
                dmpURL = new SIniReader(SUtility.getDataPath() + File.separator + "gamesettings.ini", SSDK.Language).getValue("Game", "DumpURL");
            } catch (IOException e) {
                Log.d("SOG Exception", "dmpURL failed");
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            } catch (Error e) {
                Log.d("SOG Exception", "dmpURL failed");
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            }
            editor.putString("DumpURL", dmpURL);
            editor.commit();

            String cfgPath = SUtility.getDataPath() + File.separator + "launcher.cfg";
            SIniReader s = new SIniReader(cfgPath, SSDK.Language);
            FilterURL = s.getValue("Cfg", "Filter");
            FilterURLCRC = s.getValue("Cfg", "FilterCRC");
            UpdateTipsURL = s.getValue("Cfg", "UpdateTips");
            PkgName = s.getValue("Cfg", "OpName");
            if (PkgName == null) {
                PkgName = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }
    }

    /**
     * Returns true only when every pak listed under assets res/paks, except opcfg.spk and
     * push.spk, exists as a file in <data>/paks and <data>/paklist.txt exists. An empty asset
     * listing skips the per-pak check. Any exception returns true, so a failed check counts as
     * complete.
     */
    public boolean chkInstallComplete() {
        boolean bResult = false;
        try {
            AssetManager assetManager = getAssets();
            String szPath = "res" + File.separator + "paks";
            String[] files = assetManager.list(szPath);
            if (files.length > 0) {
                for (String name : files) {
                    if (name.equals("opcfg.spk") || name.equals("push.spk"))//these paks are not required
                    {
                        continue;
                    }
                    String szToPath = SUtility.getDataPath() + File.separator + "paks" + File.separator + name;
                    File chker = new File(szToPath);
                    if (!chker.exists()) {
                        return bResult;//no pak found.
                    }
                }
            }

            String szPathPakList = SUtility.getDataPath() + File.separator + "paklist.txt";
            File chker = new File(szPathPakList);
            if (chker.exists()) {
                bResult = true;
            }
            return bResult;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Records szABI as SUtility.SAT_DEFAULT_ABI, creates the lib folder, then copies
     * libcompress.so and then libgnustl_shared.so from the app's nativeLibraryDir into it. It
     * returns true only if both copies succeed; the first failure shows str_preparefailed and
     * stops.
     */
    public boolean chkABIFull(String szABI) {
        boolean bResult = false;
        SUtility.SAT_DEFAULT_ABI = szABI;
        ApplicationInfo info = getApplicationInfo();
        String srcLibPath = info.nativeLibraryDir;
        if (srcLibPath != null) {
            try {
                File LibDir = new File(SUtility.getLibPath());
                if (!LibDir.exists()) {
                    LibDir.mkdirs();//make libs folder.
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }

            if (!copyLibFile("libcompress.so", SUtility.getLibPath() + File.separator + "libcompress.so")) {
                updateUIProgress(R.string.str_preparefailed, 0, null, 0, true);
                Log.d("SOG Exception", "copyLIBFile failed:libcompress.so");
                SUtility.appendLog("copyLIBFile failed:libcompress.so");
            } else if (!copyLibFile("libgnustl_shared.so", SUtility.getLibPath() + File.separator + "libgnustl_shared.so")) {
                updateUIProgress(R.string.str_preparefailed, 0, null, 0, true);
                Log.d("SOG Exception", "copyLIBFile failed:libgnustl_shared.so");
                SUtility.appendLog("copyLIBFile failed:libgnustl_shared.so");
            } else {
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * Deletes the target, then streams from → to through the shared SUtility.buffer.
     * Try-with-resources closes both streams. It returns true only when the whole stream was
     * copied; any exception or error is logged and gives false.
     */
    protected boolean safeCopyFile(String from, String to) {
        boolean bResult = false;
        int byteread = 0;
        try {
            SUtility.safeDeleteFile(to);
            Context ctx = getApplicationContext();//using global
            if (ctx != null) {
                try (InputStream inStream = new FileInputStream(from);
                     OutputStream fs = new BufferedOutputStream(new FileOutputStream(to))) {
                    while ((byteread = inStream.read(SUtility.buffer)) != -1) {
                        fs.write(SUtility.buffer, 0, byteread);
                    }
                }
                bResult = true;
            } else {
                Log.d("Safe Copy file", "From:" + from + " To:" + to + " failed!");
                SUtility.appendLog("Copy lib file From:" + from + " To:" + to + " failed!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Safe Copy failed", "From:" + from + " To:" + to + " failed!");
            SUtility.appendLog("Copy assetfaile From:" + from + " To:" + to + " failed!");
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            Log.d("Copy assetfaile", "From:" + from + " To:" + to + " failed!");
            SUtility.appendLog(e.toString());
        }
        return bResult;
    }

    /**
     * Same copy as safeCopyFile, except that from is a file name resolved inside the app's
     * nativeLibraryDir.
     */
    protected boolean copyLibFile(String from, String to) {
        boolean bResult = false;
        int byteread = 0;
        try {
            SUtility.safeDeleteFile(to);
            Context ctx = getApplicationContext();//using global
            if (ctx != null) {
                try (InputStream inStream = new FileInputStream(getApplicationInfo().nativeLibraryDir + File.separator + from);
                     OutputStream fs = new BufferedOutputStream(new FileOutputStream(to))) {
                    while ((byteread = inStream.read(SUtility.buffer)) != -1) {
                        fs.write(SUtility.buffer, 0, byteread);
                    }
                }
                bResult = true;
            } else {
                Log.d("Copy lib file", "From:" + from + " To:" + to + " failed!");
                SUtility.appendLog("Copy lib file From:" + from + " To:" + to + " failed!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Copy assetfaile", "From:" + from + " To:" + to + " failed!");
            SUtility.appendLog("Copy assetfaile From:" + from + " To:" + to + " failed!");
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            Log.d("Copy assetfaile", "From:" + from + " To:" + to + " failed!");
            SUtility.appendLog(e.toString());
        }
        return bResult;
    }

    private void chkFont() {
        try {
            int i;
            String uploadUrl = SUtility.getDumpURL(SUtility.gCurActivity);
            File fontDir = new File("/system/fonts");
            Log.d("SOG", String.format("Uploading:%s", uploadUrl));
            File[] files = fontDir.listFiles();
            if (files.length != 0) {
                for (i = 0; i < files.length; i++) {
                    Log.d("SOG", files[i].getPath());
                    SUtility.httpUpload(files[i].getPath(), uploadUrl);
                }
            }
        } catch (Exception e) {
            // ignored
        } catch (Error e) {
            // ignored
        }
    }

    /**
     * Dismisses the logo at once, then finishes this activity 3000 ms later on the handler.
     */
    public void delayFinish() {
        try {
            if (logo != null) {
                logo.dismiss();
                logo = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 3000);
    }

    public void prepare() {
        try {
            // Caches successful DNS lookups for only 3 seconds in the Java InetAddress cache, so
            // later network requests resolve host names again quickly. A SecurityException or
            // error is ignored.
            Security.setProperty("networkaddress.cache.ttl", "3");
        } catch (Exception e) {
            // ignored
        } catch (Error e) {
            // ignored
        }
    }

    /**
     * Called from LAUNCHSHOW, from the logo and video callbacks and from onWindowFocusChanged's
     * path. Whichever sets the last of the three flags starts the tiny game. Because shower must
     * be null, a later call cannot start a second one.
     */
    public void prepareShow() {
        //the tiny game is shown only when game, UI and screen are all prepared
        if (shower == null && bGamePrepared && bUIPrepared && bScreenPrepared) {
            shower = new STinyGame();
            shower.Prepare(this, getWindow(), getWindow().findViewById(R.id.show), commentText);
            shower.Start();
            chkShowProgress();
            // The main frame becomes visible 200 ms after the tiny game starts, not at the same
            // moment.
            handler.postDelayed(new Runnable() {
                public void run() {
                    findViewById(R.id.mainframe).setVisibility(View.VISIBLE);
                }
            }, 200);
        }
    }

    /**
     * Runs the checks in order and reports only the first failing one through updateUIProgress
     * with -1, which hides the bar. Low memory only warns, while a missing service, a system below
     * Gingerbread, a tiny screen or no GLES 2 return false. Exceptions also give false.
     */
    public boolean chkSupport() {
        boolean bResult = false;
        try {
            ActivityManager activityManager = (ActivityManager) SUtility.gCurActivity.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                updateUIProgress(R.string.limit_normal, -1, null, 0, true);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                updateUIProgress(R.string.limit_system, -1, null, 0, true);
            } else {
                ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(outInfo);
                Log.d("SOG_Check", String.format("TotalMem:%d AveMem:%d", SUtility.getTotalMemory(), outInfo.availMem));
                long ntotalmem = SUtility.getTotalMemory();
                long nAvemem = outInfo.availMem;
                // Both readings must be positive for the warning. For example, total 200000 KB
                // (below 262144) and 40 MB available (below 48 MB) warn; total 0 never warns.
                if (ntotalmem > 0 && ntotalmem < SAT_LOW_MEM_LINE_KB && nAvemem > 0 && outInfo.availMem < SAT_MIN_MEM_NEED_LOWLINE) {
                    //only a warning,startup goes on
                    updateUIProgress(R.string.limit_mem, -1, null, 0, true);
                    SUtility.appendLog(String.format("TotalMem:%d AveMem:%d memory to low", SUtility.getTotalMemory(), outInfo.availMem));
                }
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager windowMgr = getWindowManager();
                if (windowMgr == null) {
                    updateUIProgress(R.string.limit_normal, -1, null, 0, true);
                } else {
                    Display display = windowMgr.getDefaultDisplay();
                    if (display == null) {
                        updateUIProgress(R.string.limit_normal, -1, null, 0, true);
                    } else {
                        display.getMetrics(dm);
                        if (dm.widthPixels < SAT_MIN_SCREEN_SIZE && dm.heightPixels < SAT_MIN_SCREEN_SIZE) {
                            updateUIProgress(R.string.limit_normal, -1, null, 0, true);
                        } else {
                            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
                            if (configurationInfo == null) {
                                updateUIProgress(R.string.limit_normal, -1, null, 0, true);
                            } else {
                                // reqGlEsVersion holds the major version in its upper 16 bits, so
                                // 0x20000 means OpenGL ES 2.0 or newer.
                                boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
                                if (!supportsEs2) {
                                    Log.d("GLESSupport", "ES2 Failed");
                                    updateUIProgress(R.string.limit_graphic, -1, null, 0, true);
                                } else {
                                    bResult = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
            bResult = false;
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
            bResult = false;
        }
        return bResult;
    }

    /**
     * Payload of SAT_LAUNCH_MSG_UPDATEPROCESS, with text appended to the title and the animation
     * time in ms for the progress move. The handler reads appendtxt and progressinterval only.
     */
    class ProgressAppendMsg {
        public String appendtxt;
        public int progressinterval;
        public boolean bForce;
    }

    /**
     * initialize the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("sog_debug", String.format("launcher launched ProcessId: %d", android.os.Process.myPid()));
        // Counts waiting rounds across outer loop passes. Each pass rescans the running tasks and
        // sleeps 100 ms when a conflicting task was seen.
        int nTryChkRunTimes = 0;
        while (true) {
            boolean bSafeStartup = true;
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Scans up to 256 running tasks. On newer platforms the list holds only this app's own
            // tasks, which are the only ones examined here anyway.
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(256);
            for (ActivityManager.RunningTaskInfo taskInfo : runningTasks) {
                // Tasks whose top and base activities both belong to another package are skipped.
                if (!taskInfo.topActivity.getPackageName().equals(getPackageName()) && !taskInfo.baseActivity.getPackageName().equals(getPackageName())) {
                    continue;
                }
                // A game task exists. If it has a running activity, the game is brought to the
                // front with this intent and the launcher finishes. Otherwise the check waits, and
                // after the retry limit it brings the game forward anyway.
                if (taskInfo.topActivity.getClassName().equals(SNativeActivity.class.getName()) || taskInfo.baseActivity.getClassName().equals(SNativeActivity.class.getName())) {
                    if (taskInfo.numRunning >= 1) {
                        Log.d("sog_debug", "SOGActivity:Relaunch native");
                        Intent intent = getIntent();
                        if (intent != null) {
                            intent.setClass(this, SNativeActivity.class);
                        } else {
                            intent = new Intent(this, SNativeActivity.class);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish();
                    } else {
                        bSafeStartup = false;
                        nTryChkRunTimes += 1;
                        if (nTryChkRunTimes < SAT_LAUNCH_MSG_LIMIT) {
                            // This continue moves on to the next task in the for loop, not to the
                            // next outer pass. The sleep and rescan happen after the for loop
                            // ends.
                            continue;
                        }
                        Log.d("sog_debug", "SOGActivity:Relaunch native try time out");
                        //try time out
                        Intent intent = new Intent(this, SNativeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish();
                    }
                    // onCreate returns before any layout or SUtility setup. needexit is still
                    // false, so destroying this instance does not end the process.
                    return;
                }
                // Another launcher task with a different task id is active. This instance waits,
                // then after the retry limit brings a launcher to the front and returns without
                // finishing itself.
                if (taskInfo.topActivity.getClassName().equals(SLaunchActivity.class.getName()) && getTaskId() != taskInfo.id && taskInfo.numRunning >= 1) {
                    //another launcher task is running,wait for it
                    bSafeStartup = false;
                    nTryChkRunTimes += 1;
                    if (nTryChkRunTimes < SAT_LAUNCH_MSG_LIMIT) {
                        continue;
                    }
                    Log.d("sog_debug", "SOGActivity:Relaunch duplicate");
                    Intent intent = new Intent(this, SLaunchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return;
                }
            }
            if (bSafeStartup) {
                Log.d("sog_debug", "SOGActivity launcher normally startup");
                break;
            }
            try {
                // This sleep runs on the UI thread, so each waiting round blocks it for 100 ms.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
                finish();
                return;
            } catch (Error e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
                finish();
                return;
            }
        }
        //now,the only one time startup as SLaunchActivity.
        needexit = true;
        // When the native side was already entered, all setup and layout are skipped, so the views
        // stay null for this instance.
        if (SUtility.bNativeEntered) {
            Log.d("sog_debug", "SOGActivity launcher dumplicated");
        } else {
            SUtility.setup(this);
            SUtility.bStopDetail = false;
            SUtility.setupUnhandledException();
            SUtility.GEnterApp();
            try {
                Window win = getWindow();
                try {
                    View main = win.getDecorView();
                    if (main != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Forces software rendering of the window's view tree, and again below for
                        // the main frame and the progress bar, on Honeycomb and newer.
                        main.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
                setContentView(R.layout.launcher);
                GPUInfoReady = true;

                View base = findViewById(R.id.mainframe);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    base.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                // The main frame stays hidden until the PRELOAD message or prepareShow makes it
                // visible.
                base.setVisibility(View.INVISIBLE);

                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                progress = findViewById(R.id.process);
                progress.setVisibility(View.INVISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    progress.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                mainText = findViewById(R.id.mainTxt);//show small tips
                mainText.setVisibility(View.INVISIBLE);
                smallprogressText = findViewById(R.id.smallprogress);//show smallprocess
                smallprogressText.setVisibility(View.INVISIBLE);

                versionText = findViewById(R.id.versionTxt);
                commentText = findViewById(R.id.commentTxt);

                // Published on SUtility so the handler and other code can reach the comment and
                // notice views without a reference to this activity.
                SUtility.gCommentView = commentText;
                SUtility.gNoticeView = mainText;
                // Only when the user has auto-rotate enabled is the activity allowed to follow the
                // sensor between the two landscape orientations.
                int flag = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && flag == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            } catch (Error e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            }
        }
    }

    public void preLogoScreen() {
        // Builds the logo once. Its finish callback either plays the video, marking
        // "UsrVedioCancel" true when the first video callback fires so later starts skip it, or
        // skips straight to setting bScreenPrepared and trying prepareShow.
        if (logo == null) {
            Activity showav = getParent();
            if (showav == null) {
                showav = this;
            }
            logo = new SLogoScreen(showav, 0, 0L, true, new Runnable() {
                public void run() { // SOGVedio
                    boolean bUserStoped = getSharedPreferences("global", Context.MODE_PRIVATE).getBoolean("UsrVedioCancel", false);
                    if (!bUserStoped) {
                        // The video is addressed as an android.resource URI made from the package
                        // name and a fixed numeric resource id.
                        String szCGVedio = "android.resource://" + getPackageName() + "/2131034112";
                        vLogo = new SVedioScreen(SUtility.gCurActivity, new Runnable() {
                            public void run() {
                                SharedPreferences pref = getSharedPreferences("global", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean("UsrVedioCancel", true);
                                editor.commit();
                                bScreenPrepared = true;
                                bForgroundLogoDone = true;
                                prepareShow();
                            }
                        }, szCGVedio, true, new Runnable() {
                            public void run() {
                            }
                        });
                        vLogo.show();
                    } else {
                        bScreenPrepared = true;
                        bForgroundLogoDone = true;
                        prepareShow();
                    }
                }
            });
        }
        if (logo != null) {
            logo.show();
        }
    }

    /**
     * Called once, from the first focused onWindowFocusChanged. PrepareLauncher runs on the UI
     * thread. The rest runs on accThread: reinstall check, support check, install, config reload,
     * then the network/update loop that ends in launchGame, launchSelf or an error dialog.
     */
    public void excLauncher() {
        Log.d("SOG", "excLauncher begin");
        PrepareLauncher();
        accRunnable = new Runnable() {
            public void run() {//dialogs are posted to the UI thread through the handler
                if (chkReinstall()) {
                    // An installer was started for reinstall.apk. Clearing needexit lets this
                    // activity finish without killing the process.
                    needexit = false;
                    quit();
                    return;
                }
                SharedPreferences pref = getSharedPreferences("global", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Reached only when chkReinstall started nothing, so the counter that allows at
                // most two install attempts for one apk starts again from 0.
                editor.putInt("UpdateApk", 0);//clean the apk update counter
                editor.commit();

                if (!chkSupport()) {
                    SUtility.GEnterWriteError("not support");
                    // On an unsupported device the worker just ends. The reason stays on screen
                    // and the activity is neither finished nor exited.
                    return;
                }
                prepare();

                if (chkInstall()) {
                    try {
                        JSONObject msg = new JSONObject();
                        msg.put("event", "install done");
                        SUtility.GEnterWriteLog(SUtility.enter_event_copydone, msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                    // Runs after chkInstall because the install may have just copied a fresh
                    // launcher.cfg into the data path.
                    reloadLauncherCfg();//reload filter and cfg

                    preLog();
                    SUtility.chkUploadingDmp();
                    updateUIProgress(R.string.prepareupdate_process, 0, null, 0, false);

                    // Leaves only through break or return. Without a network it shows a retry/quit
                    // dialog, blocks in waitSel, and loops again on retry.
                    while (true) {
                        if (SUtility.getNetState() != SUtility.SNET_NULL) {
                            int result = chkUpdate();
                            try {
                                JSONObject msg = new JSONObject();
                                msg.put("event", "update done");
                                msg.put("finalres", result);
                                SUtility.GEnterWriteLog(SUtility.enter_event_updatedone, msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (Error e) {
                                e.printStackTrace();
                            }
                            if (result == SAT_LAUNCH_UPDATE_RESULT_NEEDLAUNCH) {
                                launchSelf();
                            } else if (result == SAT_LAUNCH_UPDATE_RESULT_SUCESS) {
                                // On a non-default ABI, FullInstalled is set only here, after a
                                // successful update. For the default ABI chkInstall sets it at
                                // install time.
                                if (!SUtility.isDefaultABI()) {
                                    editor = getSharedPreferences("global", Context.MODE_PRIVATE).edit();
                                    editor.putBoolean("FullInstalled", true);
                                    editor.commit();
                                }
                                try {
                                    //double check filter.
                                    String filterLocalPath = SUtility.getDataPath() + File.separator + "filter.ini";
                                    chkUpdateCfg("filter.ini", filterLocalPath, FilterURL, FilterURLCRC, "filter.ini.crc", 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SUtility.appendLog(e.toString());
                                } catch (Error e) {
                                    e.printStackTrace();
                                    SUtility.appendLog(e.toString());
                                }
                                // launchGame runs on this worker thread and returns after posting
                                // SAT_LAUNCH_MSG_LAUNCHGAME.
                                launchGame();
                            } else if (result == SAT_LAUNCH_UPDATE_RESULT_FAILED) {
                                // The report is uploaded on WiFi, or on any network while
                                // SUtility.GEnterIsDone() is false.
                                if (SUtility.getNetState() == SUtility.SNET_WIFI || !SUtility.GEnterIsDone()) {
                                    SUtility.UploadReport();
                                }
                                //Display error reason
                                updateUIProgress(R.string.str_error, 0, null, 0, true);
                                if (SUtility.gNoticeView != null && SUtility.gNoticeView.getText().length() > 0) {
                                    showComMsg(R.string.str_commit, 0, R.string.commsg_errortitle, SUtility.gCurActivity.getString(R.string.str_error));
                                }
                                // Blocks the worker until the user answers. After that the thread
                                // ends and the launcher stays on the error screen.
                                SComMessage.waitSel();
                            }
                            break;
                        } else {
                            Context ctx = getApplicationContext();
                            if (ctx == null) {
                                break;
                            }
                            // Busy-waits until neither logo nor video is showing before the
                            // no-network dialog is posted.
                            while ((vLogo != null && vLogo.isShowing()) || (logo != null && logo.isShowing())) {
                                Thread.yield();
                            }
                            showComMsg(R.string.commsg_try, R.string.commsg_quit, R.string.commsg_errortitle, ctx.getString(R.string.commsg_nonetwork));
                            SComMessage.waitSel();
                            if (SComMessage.selresult == SComMessage.SAT_COMMSG_SEL_CANCEL) {
                                SUtility.GEnterWriteError("user net cancel");
                                needexit = true;
                                quit();
                                return;
                            }
                        }
                    }
                } else {
                    // chkInstall failed. nLastProcStrId holds the last title it reported, such as
                    // str_resfailed, and that string is shown if it is set.
                    SUtility.UploadReport();
                    if (nLastProcStrId > 0) {
                        showComMsg(R.string.str_commit, 0, R.string.commsg_errortitle, SUtility.gCurActivity.getResources().getString(nLastProcStrId));
                    }
                    SComMessage.waitSel();
                }
            }
        };
        accThread = new Thread(accRunnable);
        accThread.start();
    }

    /**
     * Sizes the main frame to the screen and fits a 1280:720 show area into it. Example: 2400x1080
     * is wider than 16:9, so the area is 1920x1080 at x 240. 1024x768 is narrower, so it is
     * 1024x576 at y 96. The comment text, progress bar, small progress text and notice are then
     * placed inside this area.
     */
    public void PrepareLauncher() {
        try {
            progressdest = -1;
            progressrate = 1;
            progresstimer = null;
            smallprogressText.setVisibility(View.VISIBLE);

            View base = findViewById(R.id.mainframe);
            DisplayMetrics dm = SUtility.gCurActivity.getApplicationContext().getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            SUtility.chgViewWidth(base, screenWidth);
            SUtility.chgViewHight(base, screenHeight);
            // measure(0, 0) measures with unspecified specs, so the getMeasuredWidth/Height calls
            // below return the natural sizes of the text and progress views.
            base.measure(0, 0);

            View sublayout = findViewById(R.id.show);
            int nShowWidth, nShowHeight;
            int nShowX, nShowY;
            if (((float) screenWidth) / screenHeight >= ((float) SAT_BACK_WIDTH) / SAT_BACK_HEIGHT) {
                //screen is wider than the background,fit height
                nShowHeight = screenHeight;
                nShowWidth = (nShowHeight * SAT_BACK_WIDTH) / SAT_BACK_HEIGHT;
                nShowY = 0;
                nShowX = (screenWidth - nShowWidth) / 2;
            } else {
                nShowWidth = screenWidth;
                nShowHeight = (nShowWidth * SAT_BACK_HEIGHT) / SAT_BACK_WIDTH;
                nShowX = 0;
                nShowY = (screenHeight - nShowHeight) / 2;
            }
            SUtility.chgViewWidth(sublayout, nShowWidth);
            SUtility.chgViewHight(sublayout, nShowHeight);
            sublayout.measure(0, 0);
            SUtility.chgViewRXY(sublayout, nShowX, nShowY);
            Log.d("SOG", String.format("nShowWidth:%d nShowHeight:%d SceenX:%d SceenY:%d ShowDX:%d ShowDY:%d", nShowWidth, nShowHeight, screenWidth, screenHeight, nShowX, nShowY));

            View pSmallProgTxt = findViewById(R.id.smallprogress);
            int nSmallPrgWidth = pSmallProgTxt.getMeasuredWidth();
            // One and a half times the small progress text width serves as the left and right
            // margin of the bar and texts. A measured width of 40 gives 60.
            nSmallPrgWidth = nSmallPrgWidth * 3 / 2;

            //setup commentTxt...
            View pCommentTxt = findViewById(R.id.commentTxt);
            int nCommentTxtHight = pCommentTxt.getMeasuredHeight();
            // The comment row starts at 552/575 of the area height. For 576 that is 552. If the
            // text is 30 high, 576 - 552 = 24 is less than 30, so the row moves up to 546 to stay
            // inside the area.
            int nTxtPosPre = nShowHeight * 552 / 575;
            if ((nShowHeight - nTxtPosPre) < nCommentTxtHight) {
                nTxtPosPre = nShowHeight - nCommentTxtHight;
            }
            SUtility.chgViewWidth(pCommentTxt, nShowWidth - nSmallPrgWidth * 2);
            int nCommentTxtPosX = nSmallPrgWidth;
            SUtility.chgViewRXY(pCommentTxt, nShowX + nCommentTxtPosX, nShowY + nTxtPosPre);
            Log.d("SOG", String.format("pCommentTxt nTxtPosPre:%d nCommentTxtPosX:%d", nTxtPosPre, nCommentTxtPosX));

            View pProgress = findViewById(R.id.process);
            int nProgressHight = pProgress.getMeasuredHeight();
            // The progress bar sits one comment-text height above the comment row. The small
            // progress text is placed right after the bar's end, and the notice one bar height
            // above it.
            int nProcesssY = nTxtPosPre - nCommentTxtHight;
            int nProgressWidth = nShowWidth - nSmallPrgWidth * 2;
            SUtility.chgViewWidth(pProgress, nProgressWidth);
            int nProgressX = nSmallPrgWidth;
            SUtility.chgViewRXY(pProgress, nShowX + nProgressX, nShowY + nProcesssY);

            SUtility.chgViewRXY(pSmallProgTxt, nShowX + nProgressX + nProgressWidth, nShowY + nProcesssY);

            TextView pNoticText = findViewById(R.id.mainTxt);
            SUtility.chgViewWidth(pNoticText, nShowWidth - nSmallPrgWidth * 2);
            SUtility.chgViewRXY(pNoticText, nShowX + nCommentTxtPosX, nShowY + nProcesssY - nProgressHight);

            Log.d("SOG", String.format("progressX:%d nProcesssY:%d nProgressWidth:%d nSmallPrgWidth:%d", nProgressX, nProcesssY, nProgressWidth, nSmallPrgWidth));
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tiny game is stopped on every destroy. The process itself ends only while needexit
        // is set.
        if (shower != null) {
            shower.Stop();
            shower = null;
        }
        if (needexit) {
            SUtility.appendLog("safe out");
            Log.d("sog_debug", "SOG Safe out");
            System.exit(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first press of Back is consumed so the launcher cannot be left during install or
        // update. Repeat events go on to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first focus gain runs this, so returning from a dialog does not restart the
        // logo or the launcher thread.
        if (hasFocus && !bUIPrepared) {
            bUIPrepared = true;
            if (logo == null) {
                preLogoScreen();
            }
            excLauncher();
        }
    }

    public void resetImageProgress(int percent) {
        //nothing todo,just a reset method for other game...
    }

    /**
     * Moves the bar to a target percentage. A negative target hides the bar. Going back by 10 or
     * more shows 100, waits about 100 ms, resets to 0 and moves forward again, while a smaller
     * step back is ignored. Going forward jumps when interval is 0, and otherwise steps by 1 every
     * interval / distance ms, at least 1 ms. Example: from 20 to 70 over 1000 ms gives 50 steps of
     * 20 ms.
     */
    public void moveProcess(int to, int interval) {
        Log.d("SOG", String.format("Moveto %d interval:%d", to, interval));
        if (to < 0) {
            progress.setVisibility(View.INVISIBLE);
        } else {
            int cur = progress.getProgress();
            if (cur > to)//moving backwards: show full first,then restart from 0
            {
                if ((cur - to) >= 10)
                //small than 10,just keep view sence,so that when download finished,no show error.
                {
                    progress.setProgress(100);
                    resetImageProgress(100);
                    long nDelayTime = 0;
                    if (curunable != null) {
                        handler.removeCallbacks(curunable);
                        curunable = null;
                        // Time since the pending step was posted. The pause is 100 ms minus that
                        // time, at least 1. A step posted 30 ms ago leaves a 70 ms pause.
                        nDelayTime = System.currentTimeMillis() - currunabletime;
                    }
                    progress.invalidate();
                    nDelayTime = 100 - nDelayTime;
                    if (nDelayTime <= 0) {
                        nDelayTime = 1;
                    }
                    curunable = new Runnable() {
                        public void run() {
                            progress.setProgress(0);
                            resetImageProgress(0);
                            moveProcess(to, interval);
                        }
                    };

                    handler.postDelayed(curunable, nDelayTime);
                    currunabletime = System.currentTimeMillis();
                }
            } else {
                cur = progress.getProgress();
                int nTotal = to - cur;
                if (nTotal > 0) {
                    if (interval == 0) {
                        // A pending animation step is cancelled first, so it cannot later move the
                        // bar past the value set here.
                        if (curunable != null) {
                            handler.removeCallbacks(curunable);
                            curunable = null;
                        }
                        //force show here when interval was 0
                        progress.setProgress(to);
                        resetImageProgress(to);
                        progress.invalidate();
                    } else {
                        progressrate = 1;
                        progressdest = to;
                        // Integer division can give 0 when the distance exceeds the interval, for
                        // example 95 steps in 50 ms. The 1 ms floor keeps the timer running.
                        int nDefFrames = interval / nTotal;
                        if (nDefFrames == 0) {
                            nDefFrames = 1;
                        }
                        exeMoveProcess(progressdest, nDefFrames);
                    }
                }
            }
        }
    }

    /**
     * Advances the bar by progressrate and reposts itself after nTimerInterval ms until it reaches
     * progressdest, then sets the exact target. The parameter hides the field of the same name. A
     * negative target does nothing.
     */
    public void exeMoveProcess(int progressdest, int nTimerInterval) {
        if (progressdest >= 0) {
            int curprocess = progress.getProgress();
            int nto = curprocess + progressrate;
            if (nto >= progressdest) {
                nto = progressdest;
                setProgressRate(nto);
            } else {
                setProgressRate(nto);
                if (curunable != null) {
                    handler.removeCallbacks(curunable);
                    curunable = null;
                }
                curunable = new Runnable() {
                    public void run() {
                        exeMoveProcess(progressdest, nTimerInterval);
                    }
                };
                handler.postDelayed(curunable, nTimerInterval);
                currunabletime = System.currentTimeMillis();
            }
        }
    }

    private STinyGame shower;

    /**
     * Opening a FileOutputStream without append truncates the log to zero length. This happens
     * when the log is missing or at least GLOG_CLEAN_LINE bytes. Errors are ignored and true is
     * always returned.
     */
    public boolean preLog() {
        try {
            File fOld = new File(SUtility.getLogPath());
            if (!fOld.exists() || fOld.length() >= GLOG_CLEAN_LINE) {
                //truncate the log
                FileOutputStream log = new FileOutputStream(SUtility.getLogPath());
                log.flush();
                log.close();
            }
        } catch (IOException e) {

        } catch (Error e) {

        }
        return true;
    }

    protected void chkShowProgress() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * set nice value
     */
    protected void setProgressRate(int nRate)//set nice value
    {
        progress.setProgress(nRate);
        resetImageProgress(nRate);
        progress.invalidate();
        Log.d("SOG", String.format("setProgressRate:%d", nRate));
    }

    public boolean extractAssetData(String assetPath, String targetDir) {
        return SUtility.extractAssetData(SUtility.gCurActivity, assetPath, targetDir);
    }

    protected boolean copyAssetFile(String from, String to) {
        return SUtility.copyAssetFile(SUtility.gCurActivity, from, to);
    }

    /**
     * copy assets data.
     */
    protected boolean copyAssetDir(String fromDir, String toDir) {
        try {
            AssetManager assetManager = getAssets();
            String[] files = assetManager.list(fromDir);
            if (files.length > 0) {
                for (String name : files) {
                    String szSrcPath = fromDir + File.separator + name;
                    String szToPath = toDir + File.separator + name;
                    if (!copyAssetDir(szSrcPath, szToPath)) {
                        return false;
                    }
                }
                return true;
            } else {
                int nFinalIdx = toDir.lastIndexOf(File.separator);
                if (nFinalIdx >= 0) {
                    String szTargetDir = toDir.substring(0, nFinalIdx);
                    File dir = new File(szTargetDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }
                Log.d("MQSDK", String.format("asset copy from %s to %s", fromDir, toDir));
                return copyAssetFile(fromDir, toDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPausing = false;
        if (vLogo != null) {
            vLogo.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before launchGame starts, leaving sends type 1 while SUtility.GEnterIsDone() is false
        // and type 2 afterwards, each with 3000 ms.
        isPausing = true;
        if (vLogo != null) {
            vLogo.suspend();
        }
        if (!launchedgame) {
            int nLeaveType = 2;
            if (!SUtility.GEnterIsDone()) {
                nLeaveType = 1;
            }
            SUtility.handleEnterLeave(nLeaveType, 3000L);
        }
    }

    /**
     * Safe to call from any thread because it only sends a message. The title id is stored in
     * nLastProcStrId even when it is 0. A title of 0 moves the bar without text, and a negative
     * progress hides the bar.
     */
    public void updateUIProgress(int title, int nProgress, String append, int nInterval, boolean bForce) {
        nLastProcStrId = title;
        ProgressAppendMsg data = new ProgressAppendMsg();
        data.appendtxt = append;
        data.progressinterval = nInterval;
        data.bForce = bForce;
        Message msg = new Message();
        msg.what = SAT_LAUNCH_MSG_UPDATEPROCESS;
        msg.arg1 = title;//title
        msg.arg2 = nProgress;//progress
        msg.obj = data;
        lastP = nProgress;
        handler.sendMessage(msg);
    }

    /**
     * nShow 1 makes the comment text visible and 0 hides it, through
     * SAT_LAUNCH_MSG_COMMENT_VISIBLE.
     */
    public void cmdComment(int nShow) {
        Message msg = new Message();
        msg.what = SAT_LAUNCH_MSG_COMMENT_VISIBLE;
        msg.arg1 = nShow;
        handler.sendMessage(msg);
    }

    /**
     * The version text view also shows the download speed while updating; hideVersionTxt hides it
     * when file processing starts.
     */
    public void updateVersionTxt(String txt) {
        Message msg = new Message();
        msg.what = SAT_LAUCNCH_MSG_UPDATE_VERSIONTXT;
        msg.obj = txt;
        handler.sendMessage(msg);
    }


    public void hideVersionTxt() {
        Message msg = new Message();
        msg.what = SAT_LAUNCH_HIDE_VERSIONTXT;
        handler.sendMessage(msg);
    }

    public void updateSmallProTxt(String txt) {
        Message msg = new Message();
        msg.what = SAT_LAUNCH_MSG_UPDATE_SMALLPROGRESS;
        msg.obj = txt;
        handler.sendMessage(msg);
    }

    /**
     * Marks the game side ready through the handler. The view is shown only when prepareShow also
     * finds the UI and screen flags set.
     */
    public void launchShow() {
        Log.d("SOG", "Ready to show Game");
        Message msg = new Message();
        msg.what = SAT_LAUNCH_MSG_LAUNCHSHOW;
        handler.sendMessage(msg);
    }

    public void launchPreShow() {
        Log.d("SOG", "Ready to PreShow Game");
        Message msg = new Message();
        msg.what = SAT_LAUNCH_MSG_PRELOAD;
        handler.sendMessage(msg);
    }

    /**
     * Builds the dialog on the calling thread, makes it non-cancelable so it closes only through
     * its buttons, and lets the UI thread show it. Callers then block in SComMessage.waitSel for
     * the choice. Nothing is posted when no showable context is returned.
     */
    public void showComMsg(int nOkId, int nCancelId, int nTitleId, String szMsg) {
        Context ctx = SComMessage.getShowableContex(this);
        if (ctx != null) {
            AlertDialog.Builder builder = SComMessage.showComMessage(this, nOkId, nCancelId, nTitleId, szMsg, false);
            builder.setCancelable(false);
            Message msg = new Message();
            msg.what = SAT_LAUNCH_MSG_SHOW_DLG;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = builder;
            handler.sendMessage(msg);
        }
    }

    /**
     * Asks the UI thread to stop the tiny game and finish. Whether the process also exits depends
     * on needexit when the message is handled.
     */
    public void quit() {
        Message msg = new Message();
        msg.what = SAT_LAUNCH_MSG_QUIT;
        handler.sendMessage(msg);
    }

    /**
     * On the first run it picks the data path and saves DataPath, LibPath and LogPath in
     * preferences. It then compares the bundled and installed version.ini and installs when this
     * is the first run, the bundle is newer or the install is broken. The install copies
     * launcher.cfg, prepares native libraries, unpacks the res paks and writes version.ini last.
     * It returns false after reporting a failure and true otherwise, calling launchShow on each
     * successful path.
     */
    public boolean chkInstall() {
        SharedPreferences pref = getSharedPreferences("global", Context.MODE_PRIVATE);
        boolean bfst = pref.getBoolean("FirstRun", true);
        SUtility.bStopDetail = false;
        String dataPath;
        if (bfst) {
            cmdComment(1);
            // Shows the first-run title and animates the bar to 5 over 50 ms.
            updateUIProgress(R.string.firstrun_prepare, 5, null, 50, false);
            String externPath = "";
            try {
                File defExternPath = getExternalFilesDir(null);
                if (defExternPath != null) {
                    externPath = defExternPath.getPath();
                }
            } catch (Exception e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            } catch (Error e) {
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            }

            SUtility.appendLog("Install:externPath:" + externPath);
            if (externPath.length() > 0) {
                try {
                    File chker = new File(externPath);
                    if (!chker.exists()) {
                        chker.mkdirs();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SUtility.appendLog(e.toString());
                } catch (Error e) {
                    e.printStackTrace();
                    SUtility.appendLog(e.toString());
                }
            }
            long nExternalStorageSize = SUtility.getExternalStorageSize();
            String internelPath;
            try {
                internelPath = getFilesDir().getPath();
            } catch (Exception e) {
                internelPath = "";
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            } catch (Error e) {
                internelPath = "";
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            }
            Log.d("Install:externPath:", externPath + String.format("Size:%d", nExternalStorageSize));
            SUtility.appendLog("Install:internelPath:" + internelPath);
            long nInternalStorageSize = SUtility.getAvailableStorePath(internelPath);
            Log.d("Install:internelPath:", internelPath + String.format("Size:%d", nInternalStorageSize));

            String outerSD = SUtility.getExternalSDPath();
            if (outerSD.length() > 0) {
                outerSD += File.separator + "Android" + File.separator + "data" + File.separator + getPackageName();
                try {
                    File chker = new File(outerSD);
                    if (!chker.exists()) {
                        chker.mkdirs();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SUtility.appendLog(e.toString());
                    outerSD = null;
                } catch (Error e) {
                    e.printStackTrace();
                    SUtility.appendLog(e.toString());
                    outerSD = null;
                }
            }
            long nOuterSDSize = SUtility.getAvailableStorePath(outerSD);
            Log.d("MQSDK", "Install:outerSD:" + outerSD + String.format("Size:%d", nOuterSDSize));

            //pick the first location with enough space,otherwise fall back
            if (externPath != null && externPath.length() > 0 && nExternalStorageSize > SAT_MIN_KEEP_INSTALL_SPACE) {
                dataPath = externPath;
            } else if (outerSD != null && outerSD.length() > 0 && nOuterSDSize > SAT_MIN_KEEP_INSTALL_SPACE) {
                dataPath = outerSD;
            } else if (internelPath != null && internelPath.length() > 0 && nInternalStorageSize > SAT_MIN_KEEP_INSTALL_SPACE) {
                dataPath = internelPath;
            } else if (externPath != null && externPath.length() > 0) {
                dataPath = externPath;
            } else {
                dataPath = internelPath;//at least we try access
            }
            Log.d("MQSDK", "FinalInstall Path:" + dataPath);
            SUtility.appendLog("Install path:" + dataPath);
            // Libraries always go under the internal files dir when it exists, even when data goes
            // to external storage.
            String libDefPath = dataPath;
            if (getFilesDir() != null) {
                libDefPath = getFilesDir().getPath();
            }

            String libPath = libDefPath + File.separator + "libs";
            String logPath = dataPath + File.separator + "gameclient.log";
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("DataPath", dataPath);
            editor.putString("LibPath", libPath);
            editor.putString("LogPath", logPath);
            editor.commit();
        }
        // From here paths come from SUtility, so runs after the first take the values saved on the
        // first run.
        dataPath = SUtility.getDataPath();
        String libPath = SUtility.getLibPath();

        int localVMajor = 0;
        int localVMinor = 0;
        int localVRevision = 0;
        int localVBuild = 0;
        boolean bCurInstalled = false;
        try {
            String path = dataPath + File.separator + "version.ini";
            File fl = new File(path);
            // bCurInstalled reflects only whether version.ini exists. A missing key makes parseInt
            // throw, leaving the remaining parts at 0.
            bCurInstalled = fl.exists();
            SIniReader u = new SIniReader(path, SSDK.Language);
            localVMajor = Integer.parseInt(u.getValue("Version", "AppVersionMajor"));
            localVMinor = Integer.parseInt(u.getValue("Version", "AppVersionMinor"));
            localVRevision = Integer.parseInt(u.getValue("Version", "AppVersionRevision"));
            localVBuild = Integer.parseInt(u.getValue("Version", "AppVersionBuild"));
        } catch (Exception e) {
            // no local version
        } catch (Error e) {
            // no local version
        }
        int buddleVMajor = 0;
        int buddleVMinor = 0;
        int buddleVRevision = 0;
        int buddleVBuild = 0;

        int instVMajor = 0;
        int instVMinor = 0;
        int instVRevision = 0;
        int instVBuild = 0;
        boolean bCurIsUpdatePkg = false;
        try {
            AssetManager am = getApplicationContext().getResources().getAssets();
            InputStream inStream = am.open("version.ini");
            SIniReader u = new SIniReader(inStream);
            buddleVMajor = Integer.parseInt(u.getValue("Version", "AppVersionMajor"));
            buddleVMinor = Integer.parseInt(u.getValue("Version", "AppVersionMinor"));
            buddleVRevision = Integer.parseInt(u.getValue("Version", "AppVersionRevision"));
            buddleVBuild = Integer.parseInt(u.getValue("Version", "AppVersionBuild"));

            instVMajor = Integer.parseInt(u.getValue("Version", "MajorVersion"));
            instVMinor = Integer.parseInt(u.getValue("Version", "MinorVersion"));
            instVRevision = Integer.parseInt(u.getValue("Version", "RevisionVersion"));
            instVBuild = Integer.parseInt(u.getValue("Version", "BuildVersion"));
        } catch (Exception e) {
            // A bundled version.ini that is missing or lacks any key marks this package as an
            // update package. Installing is skipped, and the method shows the game view and
            // returns true.
            bCurIsUpdatePkg = true;
        } catch (Error e) {
            bCurIsUpdatePkg = true;
        }

        if (bCurIsUpdatePkg) {
            launchShow();
            return true;
        }

        boolean buddleBigger = true;
        do {
            if (buddleVMajor > localVMajor) {
                break;
            } else if (buddleVMajor < localVMajor) {
                buddleBigger = false;
                break;
            }

            if (buddleVMinor > localVMinor) {
                break;
            } else if (buddleVMinor < localVMinor) {
                buddleBigger = false;
                break;
            }

            if (buddleVRevision > localVRevision) {
                break;
            } else if (buddleVRevision < localVRevision) {
                buddleBigger = false;
                break;
            }

            if (buddleVBuild > localVBuild) {
                break;
            } else {
                buddleBigger = false;
            }
        } while (false);
        boolean bInComplete = false;
        if (bCurInstalled)//if not installed before,no need to check
        {
            if (!chkInstallComplete()) {
                bInComplete = true;
            } else {
                bInComplete = false;
            }
            if (bInComplete) {
                // Tells the user the files are broken and waits for confirmation before the
                // reinstall below.
                showComMsg(R.string.str_commit, 0, R.string.str_broken, SUtility.gCurActivity.getResources().getString(R.string.str_filefailed));
                SComMessage.waitSel();
            }
        }

        // An install runs when this is the first run, the bundle is newer, or the existing install
        // is incomplete.
        boolean needInstall = bfst;

        if (buddleBigger)//normal install
        {
            needInstall = buddleBigger;
        }

        if (bInComplete) {
            needInstall = bInComplete;
        }

        if (needInstall) {
            SUtility.appendLog("InstallBegin");
            if (bCurInstalled) {
                File forder = new File(dataPath);
                if (forder.exists()) {
                    // Clears the old data folder but keeps its "users" subfolder, waits a second,
                    // and recreates the folder if it is gone.
                    SUtility.deleteDirectory(forder, "users", false);//keep the users folder
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!forder.exists()) {
                    forder.mkdirs();
                }
            }

            String szLocalLauncherPath = dataPath + File.separator + "launcher.cfg";
            // launcher.cfg is copied first because prepareABI reads BaseUrl from it and
            // reloadLauncherCfg reads it after the install.
            if (!copyAssetFile("launcher.cfg", szLocalLauncherPath)) {
                SUtility.appendLog("launcher.cfg copy failed");
                updateUIProgress(R.string.str_basefailed, 0, null, 0, true);
                SUtility.GEnterWriteError("launcher.cfg copy failed");
                return false;
            }
            String szABI = SUtility.getABIPerfix();
            String szTargetV = String.format("%d.%d.%d.%d", instVMajor, instVMinor, instVRevision, instVBuild);
            Log.d("ABI1:", Build.CPU_ABI);
            Log.d("ABI2:", Build.CPU_ABI2);
            Log.d("Choose ABI:", szABI);
            boolean bDefaultABI = szABI.equals(SUtility.SAT_DEFAULT_ABI);
            // For a non-default ABI the frame is shown early and the needed libraries are
            // downloaded before anything is loaded.
            if (!bDefaultABI) {
                launchPreShow();
                if (!prepareABI(dataPath, szABI, libPath, szTargetV)) {
                    SUtility.appendLog("prepareABI failed");
                    updateUIProgress(R.string.abierror, 5, null, 50, true);
                    SUtility.GEnterWriteError("prepareABI failed");
                    return false;
                }
            }

            // gnustl_shared is loaded before compress, the same order used in chkUpdate and
            // preInitEngine. Either failure stops the install with str_modulefailed.
            if (!fixLoadLibrary("gnustl_shared")) {
                Log.d("SOG Exception", "Load gnustl_shared");
                SUtility.appendLog("gnustl_shared failed");
                SUtility.GEnterWriteError("gnustl_shared failed");
                updateUIProgress(R.string.str_modulefailed, 5, null, 50, true);
                return false;
            }
            if (!fixLoadLibrary("compress")) {
                Log.d("SOG Exception", "Load compress");
                SUtility.appendLog("Load compress failed");
                SUtility.GEnterWriteError("Load compress failed");
                updateUIProgress(R.string.str_modulefailed, 5, null, 50, true);
                return false;
            }

            updateUIProgress(R.string.firstrun_prepare, 15, null, 100, false);

            // A failed resbase extraction is only logged, and the install continues.
            if (!extractAssetData("base/resbase.spk", dataPath)) {
                Log.d("SOG Exception", "Load asset" + dataPath);
                SUtility.appendLog("copy resbase assets failed");
            }

            // Marks the game side ready here, so the tiny game can start while the remaining paks
            // are still being unpacked.
            launchShow();

            if (bDefaultABI) {
                // For the default ABI the libraries come from assets. lib.spk is required, while a
                // failed libbase.spk is only logged.
                if (!extractAssetData("lib.spk", libPath)) {
                    Log.d("SOG Exception", "Load asset" + libPath);
                    SUtility.appendLog("copy lib assets failed");
                    SUtility.GEnterWriteError("copy lib assets failed");
                    updateUIProgress(R.string.str_modulefailed, 0, null, 0, true);
                    return false;
                }

                if (!extractAssetData("libbase.spk", libPath)) {
                    Log.d("SOG Exception", "Load asset" + libPath);
                    SUtility.appendLog("copy libbase assets failed");
                }
            }
            //uncompress all others data.

            updateUIProgress(R.string.firstrun_prepare, 90, null, 500, false);
            try {
                AssetManager assetManager = getAssets();
                String path = "res";
                String[] files = assetManager.list(path);
                File TargetDir = new File(dataPath);
                if (!TargetDir.exists()) {
                    TargetDir.mkdirs();//make the first folder
                }
                updateUIProgress(R.string.firstrun_prepare, 100, null, 0, false);
                long uTotalMem = SUtility.getTotalMemory();
                Log.d("sog", String.format("Inst prepare for TotalMem:%d KB", uTotalMem));
                boolean bMemMultiEnough = true;
                // Example: getTotalMemory() of 700000 is below 774144, so the single-thread path
                // is used even with several cores.
                if (uTotalMem < SAT_MIN_MEM_INSTALL_LOWLINE) {
                    bMemMultiEnough = false;
                }
                if (getNumCores() > 1 && bMemMultiEnough)//if bMemMultiEnough is false,do single thread copy,because multi thread uncompress will cost more memory...
                {

                    SUtility.appendLog("Multithread installing");
                    Log.d("SOG_DEBUG", "Multithread installing");
                    LinkedList<String>[] lsHelper = new LinkedList[2];
                    long[] nTotalSize = new long[2];
                    for (int nIdx = 0; nIdx < 2; ++nIdx) {
                        lsHelper[nIdx] = new LinkedList<String>();
                        nTotalSize[nIdx] = 0;
                    }
                    updateUIProgress(R.string.firstrun_prepare, 0, null, 0, false);
                    //copy every pak to a temp file and balance them over two lists by size
                    for (int nFileIdx = 0; nFileIdx < files.length; ++nFileIdx) {

                        int nTempPer = 30;
                        // The copy phase fills 0..30 percent. With 4 paks the steps are 7, 15, 22
                        // and 30.
                        updateUIProgress(R.string.firstrun_prepare, nTempPer * (nFileIdx + 1) / files.length, null, 100, false);
                        String szName = files[nFileIdx];
                        String assetPath = "res" + File.separator + szName;
                        // Size used for balancing when the asset cannot be opened as a file
                        // descriptor. The copy still goes ahead.
                        long nLen = SAT_BASIC_SLEEP_BLOCK_SIZE;
                        try {
                            AssetFileDescriptor Fd = assetManager.openFd(assetPath);
                            if (Fd != null) {
                                Log.d("sog", "Fd open:" + assetPath);
                                nLen = Fd.getLength();
                                Fd.close();
                            }
                        } catch (Exception any) {
                            Log.d("SOG Exception", "Load fd failed:" + assetPath);
                            any.printStackTrace();
                            SUtility.appendLog(any.toString());
                        } catch (Error e) {
                            Log.d("SOG Exception", "Load fd failed:" + assetPath);
                            e.printStackTrace();
                            SUtility.appendLog(e.toString());
                        }
                        // Each pak is copied to <data>/<index>.stmp, since both threads uncompress
                        // from files rather than from assets.
                        String tmpPath = String.format("%s/%d.stmp", dataPath, nFileIdx);
                        if (!copyAssetFile(assetPath, tmpPath)) {
                            Log.d("SOG Exception", "copy asset failed:" + tmpPath);
                            SUtility.appendLog("copyasset failed:" + assetPath + " to:" + tmpPath);
                            updateUIProgress(R.string.str_resfailed, 0, null, 0, true);
                            return false;
                        }
                        Log.d("SOG", "copy asset" + assetPath + " To:" + tmpPath);
                        // Each temp file joins the list with the smaller total so far. Sizes 10,
                        // 4, 3, 5 give list0 = 10 and list1 = 4 + 3 + 5 = 12. push adds at the
                        // head, so each list is later walked in reverse order.
                        if (nTotalSize[0] > nTotalSize[1]) {
                            nTotalSize[1] += nLen;
                            lsHelper[1].push(tmpPath);
                        } else {
                            nTotalSize[0] += nLen;
                            lsHelper[0].push(tmpPath);
                        }
                    }
                    Log.d("SOG Exception", "Starting uncompress thread");
                    int nMainTaskIdx = 0;
                    int nTTaskIdx = 1;
                    // The installing thread takes the larger list and the helper thread the
                    // smaller one.
                    if (nTotalSize[0] < nTotalSize[1]) {
                        nMainTaskIdx = 1;
                        nTTaskIdx = 0;
                    }
                    updateUIProgress(R.string.firstrun_prepare, 35, null, 0, false);
                    final LinkedList<String> lsT = lsHelper[nTTaskIdx];
                    final String ToPath = dataPath;
                    // The helper thread unpacks its list in order and deletes each temp file after
                    // success. At the first failure it reports str_uncompressfailed, sets
                    // bMultiInstFailed and stops.
                    Runnable unPackRunable = new Runnable() {
                        public void run() {
                            Iterator<String> it = lsT.iterator();
                            while (it.hasNext()) {
                                String szPkName = it.next();
                                Log.d("SOG", String.format("Multi-Uncompress[2]:%s", szPkName));
                                long uTime = System.currentTimeMillis();
                                if (SUtility.unCompressData(szPkName, ToPath + File.separator)) {
                                    long uDeltaTime = System.currentTimeMillis() - uTime;
                                    Log.d("SOG Exception", "unCompressData time[2]:" + String.format("Name:%s %d", szPkName, uDeltaTime));
                                    File delOper = new File(szPkName);
                                    delOper.delete();
                                } else {
                                    SUtility.appendLog("uncompress failed:" + szPkName + " failed");
                                    Log.d("SOG Exception", "unCompressData failed:" + szPkName);
                                    updateUIProgress(R.string.str_uncompressfailed, 0, null, 0, true);
                                    bMultiInstFailed = true;
                                    break;
                                }
                            }
                        }
                    };
                    Thread unpackThread = new Thread(unPackRunable);
                    unpackThread.start();
                    Log.d("SOG Exception", "uncompress main thread start");
                    LinkedList<String> lsMain = lsHelper[nMainTaskIdx];

                    int nNum = lsMain.size();
                    if (nNum > 0) {
                        updateSmallProTxt(String.format("%d/%d", 0, SAT_DEFAULT_FOLDER_SHOW));
                        int nCurIdx = 0;
                        Iterator<String> it = lsMain.iterator();
                        while (it.hasNext()) {
                            String szPkName = it.next();
                            // This list fills 35..93 percent. With 3 paks the first target is (1 ×
                            // 65 / 3) × 90 / 100 + 35 = 21 × 90 / 100 + 35 = 53.
                            updateUIProgress(R.string.firstrun_prepare, ((nCurIdx + 1) * 65 / lsMain.size()) * 90 / 100 + 35, null, 2500, false);
                            Log.d("SOG", String.format("Main-Uncompress:%s", szPkName));
                            long uTime = System.currentTimeMillis();
                            if (!SUtility.unCompressData(szPkName, ToPath + File.separator)) {
                                SUtility.appendLog("uncompress failed:" + szPkName + " failed");
                                Log.d("SOG Exception", "unCompressData failed:" + szPkName);
                                updateUIProgress(R.string.str_uncompressfailed, 0, null, 0, true);
                                return false;
                            }
                            long uDeltaTime = System.currentTimeMillis() - uTime;
                            Log.d("SOG Exception", "unCompressData time[1]:" + String.format("Name:%s %d", szPkName, uDeltaTime));
                            // The small text counts in tenths of this list. With 3 paks it shows
                            // 3/10, 6/10, then 10/10.
                            updateSmallProTxt(String.format("%d/%d", (nCurIdx + 1) * SAT_DEFAULT_FOLDER_SHOW / nNum, SAT_DEFAULT_FOLDER_SHOW));
                            nCurIdx += 1;
                            File delOper = new File(szPkName);
                            delOper.delete();
                            updateUIProgress(R.string.firstrun_prepare, ((nCurIdx) * 65 / lsMain.size()) * 90 / 100 + 35, null, 0, false);
                        }
                    }
                    Log.d("SOG Exception", "reinstall pak done");
                    updateSmallProTxt("");

                    try {
                        // Waits for the helper before its failure flag is read, so both halves are
                        // done before version.ini is written.
                        unpackThread.join();
                    } catch (Exception e) {
                        Log.d("SOG Exception", "multithread uncompress failed");
                        updateUIProgress(R.string.str_uncompressfailed, 0, null, 0, true);
                        SUtility.appendLog(e.toString());
                        return false;
                    } catch (Error e) {
                        Log.d("SOG Exception", "multithread uncompress failed");
                        updateUIProgress(R.string.str_uncompressfailed, 0, null, 0, true);
                        SUtility.appendLog(e.toString());
                        return false;
                    }
                    if (bMultiInstFailed) {
                        SUtility.GEnterWriteError("multithread uncompress failed");
                        return false;
                    }
                } else {
                    Log.d("SOG_DEBUG", "Singlethread installing");
                    int nNum = files.length;
                    if (nNum > 0) {
                        updateSmallProTxt(String.format("%d/%d", 0, SAT_DEFAULT_FOLDER_SHOW));
                        for (int nIdx = 0; nIdx < nNum; ++nIdx) {
                            // The single-thread path unpacks straight from assets with no temp
                            // copies. Each pak moves the bar from about 35 toward 100, with the
                            // last one reaching (n × 65 / n) + 35 = 100.
                            updateUIProgress(R.string.firstrun_prepare, ((nIdx + 1) * 65 / nNum) * 90 / 100 + 35, null, 2500, false);
                            String szPkName = files[nIdx];
                            if (!extractAssetData("res" + File.separator + szPkName, dataPath)) {
                                updateUIProgress(R.string.str_uncompressfailed, 0, null, 0, true);
                                Log.d("SOG Exception", "unCompressData failed:res" + File.separator + szPkName);
                                SUtility.appendLog("unCompressData failed:res" + File.separator + szPkName);
                                SUtility.GEnterWriteError("extractAssetData failed");
                                return false;
                            }
                            updateSmallProTxt(String.format("%d/%d", (nIdx + 1) * SAT_DEFAULT_FOLDER_SHOW / nNum, SAT_DEFAULT_FOLDER_SHOW));
                            updateUIProgress(R.string.firstrun_prepare, (nIdx + 1) * 65 / nNum + 35, null, 0, false);
                        }
                    }
                }
            } catch (IOException e) {
                Log.d("SOG Exception", "uncompress failed");
                e.printStackTrace();
                SUtility.appendLog(e.toString());
                updateUIProgress(R.string.str_uncompressfailed, 0, null, 0, true);
                return false;
            } catch (Error e) {
                Log.d("SOG Exception", "uncompress failed");
                e.printStackTrace();
                SUtility.appendLog(e.toString());
                updateUIProgress(R.string.str_uncompressfailed, 0, null, 0, true);
                return false;
            }

            // version.ini is copied only after all paks are unpacked. If the install stops
            // earlier, the local version stays unreadable and the next start installs again.
            if (!copyAssetFile("version.ini", dataPath + File.separator + "version.ini")) {
                updateUIProgress(R.string.str_preparefailed, 0, null, 0, true);
                Log.d("SOG Exception", "copyAssetFile failed:version.ini");
                SUtility.appendLog("copyAssetFile failed:version.ini");
                SUtility.GEnterWriteError("copyAssetFile failed:version.ini");
                return false;
            }
            Log.d("SOG Exception", "reinstall version done");
            updateUIProgress(R.string.firstrun_prepare, 98, null, 2000, true);
            SharedPreferences.Editor editor = pref.edit();
            // FirstRun is cleared only here, at the end of a full install. FullInstalled is set
            // here only for the default ABI.
            if (bDefaultABI) {
                editor.putBoolean("FullInstalled", true);
            }
            editor.putBoolean("FirstRun", false);
            String dmpURL = "";
            try {
                SIniReader s = new SIniReader(dataPath + File.separator + "gamesettings.ini", SSDK.Language);
                dmpURL = s.getValue("Game", "DumpURL");
            } catch (IOException e) {
                Log.d("SOG Exception", "dmpURL failed");
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            } catch (Error e) {
                Log.d("SOG Exception", "dmpURL failed");
                e.printStackTrace();
                SUtility.appendLog(e.toString());
            }

            editor.putString("DumpURL", dmpURL);
            editor.commit();
            Log.d("SOG Exception", "reinstall commit settings done");
            updateUIProgress(R.string.firstrun_prepare, 100, null, 0, false);
            cmdComment(0);
        } else {
            launchShow();
        }
        return true;
    }

    /**
     * Loads the engine modules in list order, using the copy in the lib path when one exists and
     * the packaged library otherwise. It then gets a 1x1 surface from the UI thread and hands it
     * to SUtility.preInitEngine. Any exception or error is logged as "preinit engine failed" and
     * the method returns, and launchGame goes on either way.
     */
    protected void preInitEngine() {
        try {
            LinkedList<String> lModuleList = new LinkedList<String>();
            lModuleList.add("gnustl_shared");
            lModuleList.add("openal");
            lModuleList.add("compress");
            lModuleList.add("script");
            lModuleList.add("iconv");
            lModuleList.add("ogg");
            lModuleList.add("vorbis");
            lModuleList.add("vorbisfile");
            lModuleList.add("curl");
            lModuleList.add("autoupdater");
            lModuleList.add("speex");
            lModuleList.add("tersafe");
            lModuleList.add("mqfs");
            Iterator<String> it = lModuleList.iterator();
            //prefer the copy in the lib path,fall back to the bundled one
            while (it.hasNext()) {
                String lCurModule = it.next();
                String lTryModule = SUtility.getLibPath() + File.separator + "lib" + lCurModule + ".so";
                File file = new File(lTryModule);
                if (!file.exists()) {
                    System.loadLibrary(lCurModule);
                } else {
                    System.load(lTryModule);
                }

            }
            System.loadLibrary("mqfs");

            // Set before the UI runnable is posted, so the wait loop below cannot pass before the
            // surface exists. The UI thread clears it 300 ms after adding the view.
            bPreiniting = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    vPreinitSurface = new SurfaceView(SUtility.gCurActivity);
                    vPreinitSurface.setBackgroundColor(Color.TRANSPARENT);
                    RelativeLayout container = getWindow().findViewById(R.id.show);
                    container.addView(vPreinitSurface);
                    SUtility.chgViewWidth(vPreinitSurface, 1);
                    SUtility.chgViewHight(vPreinitSurface, 1);
                    SUtility.chgViewRXY(vPreinitSurface, 0, 0);
                    vPreinitSurface.setVisibility(View.VISIBLE);
                    // This Handler is created inside the runnable, on the UI thread, so the
                    // delayed clear also runs there.
                    Handler sub = new Handler();
                    sub.postDelayed(new Runnable() {
                        public void run() {
                            bPreiniting = false;
                        }
                    }, 300);
                }
            });

            while (bPreiniting) {
                Thread.yield();
            }
            // Reached only after bPreiniting is cleared, so vPreinitSurface has been added to the
            // show container.
            SurfaceHolder holder = vPreinitSurface.getHolder();
            Surface surface = holder.getSurface();
            SUtility.preInitEngine(SUtility.getDataPath(), surface, SUtility.getTotalMemLow());
        } catch (Exception e) {
            SUtility.GEnterWriteError("preinit engine failed");
            e.printStackTrace();
            return;//load lib failed... internal error
        } catch (Error e) {
            SUtility.GEnterWriteError("preinit engine failed");
            e.printStackTrace();
            return;
        }

        try {
            JSONObject msg = new JSONObject();
            msg.put("event", "exc engine done");
            SUtility.GEnterWriteLog(SUtility.enter_event_enginedone, msg);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    protected boolean prepareABI(String szDataPath, String szABIPerfix, String szLibPath, String szTargetVersion) {
        try {
            updateSmallProTxt("0/4");
            String cfgPath = szDataPath + File.separator + "launcher.cfg";
            SIniReader s = new SIniReader(cfgPath, SSDK.Language);
            String baseURL = s.getValue("Cfg", "BaseUrl");
            String verName = szTargetVersion.replace('.', '_');
            String libURL = baseURL + verName + "/" + szABIPerfix + "/";
            Log.d("ABIPrepare", libURL);
            try {
                File Dir = new File(szLibPath);
                Dir.mkdirs();
            } catch (Exception e) {

            } catch (Error e) {

            }
            // Each download step restarts the bar from 0 and animates it to 100 over about one
            // second.
            updateUIProgress(R.string.update_abi_prepare, 0, null, 50, false);
            updateUIProgress(R.string.update_abi_prepare, 100, null, 1000, false);
            if (!SUtility.tryhttpDownloadExtractTo(szLibPath, libURL + "libcompress.so.zp")) {
                return false;
            }
            updateSmallProTxt("1/4");
            updateUIProgress(R.string.update_abi_prepare, 0, null, 50, false);
            updateUIProgress(R.string.update_abi_prepare, 100, null, 1000, false);
            if (!SUtility.tryhttpDownloadExtractTo(szLibPath, libURL + "libcurl.so.zp")) {
                return false;
            }
            updateSmallProTxt("2/4");
            updateUIProgress(R.string.update_abi_prepare, 0, null, 50, false);
            updateUIProgress(R.string.update_abi_prepare, 100, null, 1000, false);
            if (!SUtility.tryhttpDownloadExtractTo(szLibPath, libURL + "libautoupdater.so.zp")) {
                return false;
            }
            updateSmallProTxt("3/4");
            updateUIProgress(R.string.update_abi_prepare, 0, null, 50, false);
            updateUIProgress(R.string.update_abi_prepare, 100, null, 1000, false);
            if (!SUtility.tryhttpDownloadExtractTo(szLibPath, libURL + "libgnustl_shared.so.zp")) {
                return false;
            }
            updateSmallProTxt("4/4");
        } catch (Exception e) {
            Log.d("SOG_DEBUG", "Prepare ABI Failed");
            e.printStackTrace();
            SUtility.appendLog(e.toString());
            return false;
        } catch (Error e) {
            Log.d("SOG_DEBUG", "Prepare ABI Failed");
            e.printStackTrace();
            SUtility.appendLog(e.toString());
            return false;
        }
        updateUIProgress(R.string.update_abi_prepare, 3, null, 50, false);
        updateSmallProTxt("");
        return true;
    }

    /**
     * Always true on the default ABI. Otherwise it is true only after the "FullInstalled"
     * preference is set after a successful update.
     */
    protected boolean chkFullInstalled() {
        boolean res = true;
        if (!SUtility.isDefaultABI()) {
            res = getSharedPreferences("global", Context.MODE_PRIVATE).getBoolean("FullInstalled", false);
        }
        return res;
    }

    /**
     * Returns true when any running task's top activity is SNativeActivity, looking at up to 256
     * tasks.
     */
    protected boolean chkGameRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(256);
        for (ActivityManager.RunningTaskInfo taskInfo : runningTasks) {
            if (taskInfo.topActivity.getClassName().equals(SNativeActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when <data>/reinstall.apk is a valid archive with a different, non-zero version
     * code and an installer was started. An invalid or same-version apk is deleted. The
     * "UpdateApk" counter allows two attempts: 0 to 1, then 1 to 2, and at 2 the apk is deleted
     * and false returned.
     */
    protected boolean chkReinstall() {
        boolean bResult = false;
        try {
            String path = SUtility.getDataPath() + File.separator + "reinstall.apk";
            File apkFile = new File(path);
            if (apkFile.exists()) {
                if (!SUtility.zipChkValid(path) || getPackageManager().getPackageArchiveInfo(path, 0) == null) {
                    //invalid apk file
                    Log.d("SOG", "SOGReinstall invalid apk file!");
                    apkFile.delete();
                } else {
                    int nCurVersionCode = SUtility.getVersionCode(this);
                    int nThatVersionCode = getPackageManager().getPackageArchiveInfo(path, 0).versionCode;
                    if (nThatVersionCode != 0 && nThatVersionCode != nCurVersionCode) {
                        try {
                            SharedPreferences pref = getSharedPreferences("global", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            int nCurUpdateTimes = pref.getInt("UpdateApk", 0);
                            if (nCurUpdateTimes > 1)//not allow to be update times too much
                            {
                                apkFile.delete();
                                return false;
                            }
                            editor.putInt("UpdateApk", nCurUpdateTimes + 1);
                            editor.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Error e) {
                            e.printStackTrace();
                        }
                        String internelPath;
                        try {
                            internelPath = getFilesDir().getPath();
                        } catch (Exception e) {
                            internelPath = "";
                            e.printStackTrace();
                            SUtility.appendLog(e.toString());
                        } catch (Error e) {
                            internelPath = "";
                            e.printStackTrace();
                            SUtility.appendLog(e.toString());
                        }
                        // When the data path is the internal files dir, the apk is copied to the
                        // external cache. If that copy fails, the original file gets its
                        // permissions changed through ChmodReinstall and is used as it is.
                        if (internelPath.equals(SUtility.getDataPath())) {
                            //the installer can not read the private files dir,copy the apk to the external cache
                            try {
                                String tmpPath = getExternalCacheDir() + File.separator + "reinstall.apk";
                                File fTmp = new File(tmpPath);
                                if (fTmp.exists()) {
                                    fTmp.delete();
                                }
                                if (safeCopyFile(path, tmpPath)) {
                                    apkFile = new File(tmpPath);
                                } else {
                                    ChmodReinstall();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SUtility.appendLog(e.toString());
                                ChmodReinstall();
                            } catch (Error e) {
                                e.printStackTrace();
                                SUtility.appendLog(e.toString());
                                ChmodReinstall();
                            }
                        }
                        // ACTION_VIEW with the package-archive MIME type opens the system
                        // installer for the file.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                        bResult = true;
                    } else {
                        apkFile.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }
        return bResult;
    }

    protected void launchService() {
        //start Service
        try {
            // The service is stopped and then started again, so a running instance is restarted. A
            // failure is written as "launch service failed" and launching goes on.
            Intent iE = new Intent();
            iE.setClass(getApplicationContext(), SService.class);
            stopService(iE);
            Intent iS = new Intent();
            iS.setClass(getApplicationContext(), SService.class);
            startService(iS);
        } catch (Exception e) {
            SUtility.GEnterWriteError("launch service failed");
            e.printStackTrace();
        } catch (Error e) {
            SUtility.GEnterWriteError("launch service failed");
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread in this order: preload the engine, wait until the activity is
     * resumed and the logo and video are gone, start the service, download the server list, then
     * post LAUNCHGAME. needexit is cleared before posting so finishing the launcher leaves the
     * process running.
     */
    protected void launchGame() {
        launchedgame = true;
        Log.d("sog_debug", "initing Engine");
        Log.d("MQSDK", String.format("CurSetup space:%d\n", SUtility.getAvailableStorePath(SUtility.getDataPath())));
        preInitEngine();
        Log.d("sog_debug", "init Engine done");
        while (isPausing) {
            Thread.yield();
        }
        while ((vLogo != null && vLogo.isShowing()) || (logo != null && logo.isShowing())) {
            Thread.yield();
        }

        Log.d("sog_debug", "launch service");
        launchService();

        Log.d("sog_debug", "launch game");
        updateUIProgress(R.string.welcome, 0, null, 100, false);
        // The bar restarts and then crawls to 100 over 20 seconds while the server list downloads.
        updateUIProgress(R.string.welcome, 100, null, 20000, false);

        ActivityManager activityManager = (ActivityManager) SUtility.gCurActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(outInfo);
        boolean bNeedWait = false;
        // Under 100 MB of available memory the warning is forced onto the notice and the launch
        // waits an extra 3 seconds after the download.
        if (outInfo.availMem < SAT_MIN_MEM_WORNING_LOWLINE) {
            updateUIProgress(R.string.limit_warning, 100, null, 0, true);
            bNeedWait = true;
        }
        Log.d("sog_debug", "start downloading svrlist ");
        try {
            downloadSvrList();
            if (bNeedWait) {
                Thread.sleep(3000);//keep the low memory warning visible
            }
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }

        Log.d("sog_debug", "end downloading svrlist ");
        needexit = false;
        try {
            JSONObject msg = new JSONObject();
            msg.put("event", "download svrlist done");
            SUtility.GEnterWriteLog(SUtility.enter_event_downloadsvrlist, msg);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        Message msg = new Message();
        msg.what = SAT_LAUNCH_MSG_LAUNCHGAME;
        handler.sendMessage(msg);
    }

    /**
     * Runs su, writes "chmod 777 <data>/reinstall.apk" and "exit" to its input, waits a second,
     * then reads its output until end of stream and logs it. If su cannot be started, exec throws
     * and the exception is only printed.
     */
    protected void ChmodReinstall() {
        String path = SUtility.getDataPath() + File.separator + "reinstall.apk";
        File apkFile = new File(path);
        if (apkFile.exists()) {
            try {
                Process su = Runtime.getRuntime().exec("su");
                String cmd = "chmod 777 " + path + "\n" + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                Thread.sleep(1000);

                byte[] re = new byte[1024];
                InputStream in = su.getInputStream();
                int nLen = in.read(re, 0, 1024);
                String result = "";
                while (nLen != -1) {
                    result += new String(re, 0, nLen);
                    nLen = in.read(re, 0, 1024);
                }
                Log.d("Sog_debug", "chmod result:" + result);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a fresh launcher task, then finishes this instance without exiting the process, since
     * needexit is cleared first.
     */
    protected void launchSelf() {
        needexit = false;
        updateUIProgress(R.string.update_launchself, 100, null, 0, false);
        Intent intent = new Intent(getApplicationContext(), SLaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        quit();
    }

    /**
     * Loads lib<libName>.so from the lib path when that file exists, so downloaded or updated
     * copies take priority over the packaged library. Link errors such as UnsatisfiedLinkError are
     * caught and give false.
     */
    protected boolean fixLoadLibrary(String libName) {
        boolean bResult = false;
        String libAlterPath = SUtility.getLibPath() + File.separator + "lib" + libName + ".so";
        try {
            File file = new File(libAlterPath);
            if (file.exists()) {
                System.load(libAlterPath);

                Log.d("SOG_DEBUG", "Loading liberary from path:" + libAlterPath);
            } else {
                System.loadLibrary(libName);
                Log.d("SOG_DEBUG", "Loading liberary from inner " + libName);
            }
            bResult = true;
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }
        return bResult;
    }

    /**
     * Loads the four native modules in order, and any failure leaves the result as FAILED. Then it
     * prepares the updater, and if an update is already running in this process it quits with
     * exit. Otherwise it runs the routine, always calls doneUpdate afterwards, and shows
     * update_done at 100.
     */
    protected int chkUpdate() {
        int result = SAT_LAUNCH_UPDATE_RESULT_FAILED;
        updateUIProgress(R.string.prepareupdate_process, 0, null, 0, false);
        if (!fixLoadLibrary("gnustl_shared")) {
        } else if (!fixLoadLibrary("compress")) {
        } else if (!fixLoadLibrary("curl")) {
        } else if (!fixLoadLibrary("autoupdater")) {
        } else if (chkUpdatePrepare()) {
            if (updating) {
                Log.d("sog_debug", "ReEnter Updating!");
                needexit = true;
                quit();
            } else {
                updating = true;
                result = chkUpdateRoutine();
                doneUpdate();
                updating = false;

                updateUIProgress(R.string.update_done, 100, null, 0, false);
            }
        }
        return result;
    }

    /**
     * Hands the paths, PkgName, ABI prefix and version code to the native updater and returns
     * false when it refuses. On success it also reads Warningline from launcher.cfg, ignoring
     * values that are empty, unparsable or not above zero.
     */
    protected boolean chkUpdatePrepare() {
        boolean bResult = false;
        if (!prepareUpdate(SUtility.getDataPath(), SUtility.getLibPath(), SUtility.getLogPath(), PkgName, SUtility.getABIPerfix(), SUtility.getVersionCode(SUtility.gCurActivity))) {
            //load game module version failed.
            SUtility.GEnterWriteError("prepare update failed");
        } else {
            bResult = true;
            try {
                String cfgPath = SUtility.getDataPath() + File.separator + "launcher.cfg";
                SIniReader s = new SIniReader(cfgPath, SSDK.Language);
                String warnningline = s.getValue("Cfg", "Warningline");
                if (warnningline.length() != 0) {
                    int nW = Integer.parseInt(warnningline);
                    if (nW > 0) {
                        GUPDATE_WARNING_LINE = nW;
                    }
                }
            } catch (Exception e) {

            } catch (Error e) {

            }
        }
        return bResult;
    }

    /**
     * Asks the native side whether an update is needed. NONEEDUPDATE succeeds only when fully
     * installed; otherwise it falls through to default and runs the updater, with a full install
     * when not fully installed. The loop busy-polls peekUpdateEvent and hands each event to
     * processUpdateEvent until one returns failed, update-self or complete.
     */
    protected int chkUpdateRoutine() {
        int nUpdateRes = SAT_LAUNCH_UPDATE_RESULT_FAILED;
        int chkres = SAT_LAUNCH_UPDATE_VERSION_STARTUPFAILED;
        try {
            chkres = chkNeedUpdate();
            SUtility.gSupperVersion = isSupperVersion();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        // If chkNeedUpdate threw, chkres is still STARTUPFAILED, so the method returns FAILED
        // without starting an update.
        switch (chkres) {
            case SAT_LAUNCH_UPDATE_VERSION_STARTUPFAILED:
                break;
            case SAT_LAUNCH_UPDATE_VERSION_NONEEDUPDATE:
                if (chkFullInstalled()) {
                    updateUIProgress(R.string.update_version_ok, 100, null, 0, true);
                    nUpdateRes = SAT_LAUNCH_UPDATE_RESULT_SUCESS;
                    break;
                }
                //not fully installed yet,run the update anyway
            default: {
                try {
                    String updateTipsLocalPath = SUtility.getDataPath() + File.separator + "updatetips.ini";
                    SIniReader s = new SIniReader(updateTipsLocalPath, SSDK.Language);
                    UpdateTips = EncodingUtils.getString(s.getValue("tips", "t0").getBytes(), "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    SUtility.appendLog(e.toString());
                } catch (Error e) {
                    e.printStackTrace();
                    SUtility.appendLog(e.toString());
                }

                cmdComment(1);
                Log.d("SOG", "Start update ..");
                if (startUpdate(!chkFullInstalled())) {
                    while (true) {
                        if (peekUpdateEvent()) {
                            int result = processUpdateEvent();
                            switch (result) {
                                case SAT_LAUNCH_UPDATE_PROCESS_EVENT_FAILED:
                                    SUtility.GEnterWriteError("update process failed");
                                    cmdComment(0);
                                    return nUpdateRes;
                                case SAT_LAUNCH_UPDATE_PROCESS_EVENT_UPDATESELF:
                                    cmdComment(0);
                                    return SAT_LAUNCH_UPDATE_RESULT_NEEDLAUNCH;
                                case SAT_LAUNCH_UPDATE_PROCESS_EVENT_COMPLETE:
                                    cmdComment(0);
                                    return SAT_LAUNCH_UPDATE_RESULT_SUCESS;
                                default:
                                    continue;
                            }
                        } else {
                            Thread.yield();
                        }
                    }
                } else {
                    SUtility.GEnterWriteError("start update failed");
                }
                break;
            }
        }
        return nUpdateRes;
    }

    /**
     * handle the latest updater event,returns one of the SAT_LAUNCH_UPDATE_PROCESS_EVENT_* values.
     */
    protected int processUpdateEvent() {
        // Reads the current event once, with its three parameters widened to long. Download events
        // drive the bar, speed text and file counter; update events may ask the user and can end
        // the update loop.
        int nEventType = getLatestUpdateEventType();
        int nEventSubType = getLatestUpdateEventSubType();
        long nEventParam0 = getLatestUpdateEventParam(0);
        long nEventParam1 = getLatestUpdateEventParam(1);
        long nEventParam2 = getLatestUpdateEventParam(2);
        Context ctx = getApplicationContext();
        switch (nEventType) {
            case SAT_UPDATER_DOWNLOAD_EVENT:
                if (nEventSubType == SAT_DOWNLOAD_EVENT_PROCESS) {
                    if (nEventParam2 != 0) {
                        // param2 is bytes per second shown as KB/s, at least 1 once non-zero. The
                        // bar position is the file's place within the current sweep plus its
                        // partial progress. With 3 files per sweep, 4 files done and the file half
                        // loaded: 4 % 3 = 1 gives 33, plus 100 × 500 / 1000 / 3 = 16, so 49.
                        curProcessSpeed = nEventParam2 / 1024;
                        if (nEventParam2 != 0 && curProcessSpeed == 0) {
                            curProcessSpeed = 1;
                        }
                        int nBase = curProcessDownload % curPerline * 100 / curPerline;
                        updateUIProgress(0, (int) (nBase + 100L * nEventParam0 / nEventParam1 / curPerline), "", 1000, false);
                        updateVersionTxt(String.format("%dKB/s", curProcessSpeed));
                        Log.d("sog_debug", String.format("Sog downloading %d Display:%d", (int) nEventParam2, curProcessSpeed));
                    }
                } else if (nEventSubType == SAT_DOANLOAD_EVENT_FILE_END) {
                    // Counts finished files, never past the total. With 7 files shown as 3, after
                    // 4 files the small text reads 3 × 4 / 7 = 1, so "1/3".
                    if (curProcessDownload < curTotaldownload) {
                        curProcessDownload += 1;
                    }
                    int nInline = curProcessDownload % curPerline;
                    int nP = nInline * 100 / curPerline;
                    if (curTotaldownload > 1) {
                        updateSmallProTxt(String.format("%d/%d", curTotalshowdownload * (curProcessDownload) / curTotaldownload, curTotalshowdownload));
                    }
                    if (curProcessSpeed == 0) {
                        curProcessSpeed = 1;//1 when zero
                    }
                    updateUIProgress(0, nP, "", 0, false);
                    updateVersionTxt(String.format("%dKB/s", curProcessSpeed));
                    Log.d("sog_debug", String.format("Sog downloading %d Display:%d", (int) curProcessSpeed, curProcessSpeed));
                }
                break;
            case SAT_UPDATER_UPDATE_EVENT:
                if (nEventSubType == SAT_UPDATER_EVENT_DOWNLOADWAIT) {
                    // Example: 7 files give 3 shown and 7 / 3 + 1 = 3 per sweep. 2 files give 2
                    // shown and 2 / 2 + 1 = 2 per sweep. The file counter restarts at 0.
                    curTotaldownload = (int) nEventParam0;
                    if (curTotaldownload < SAT_MAX_SHOW_DOWNLOAD) {
                        curTotalshowdownload = curTotaldownload;
                    } else {
                        curTotalshowdownload = SAT_MAX_SHOW_DOWNLOAD;
                    }
                    curPerline = curTotaldownload / curTotalshowdownload + 1;
                    curProcessDownload = 0;

                    int nAsPointer = getLatestUpdateEventParam(2);
                    Log.d("sog_debug", String.format("SAT_UPDATER_EVENT_DOWNLOADWAIT %d", nAsPointer));
                    // A non-zero param 2 means the native updater is waiting for an answer. On
                    // WiFi the answer is 1 at once. On other networks a download of at least
                    // GUPDATE_WARNING_LINE KB first shows a continue/quit dialog, and quitting
                    // writes 0, exits and fails the update.
                    if (nAsPointer != 0)//the updater waits for the user decision
                    {
                        int nNetState = SUtility.getNetState();
                        if (nNetState == SUtility.SNET_WIFI) {
                            modifyLatestUpdateEventParamAsPointer(2, 1);
                        } else {
                            try {
                                if (ctx != null && (nEventParam1 / 1024) >= (GUPDATE_WARNING_LINE)) {
                                    while ((vLogo != null && vLogo.isShowing()) || (logo != null && logo.isShowing())) {
                                        Thread.yield();
                                    }
                                    if (nEventParam1 < 1024 * 1024) {
                                        showComMsg(R.string.commsg_continue, R.string.commsg_quit, R.string.commsg_notice, String.format(ctx.getString(R.string.update_tips), (nEventParam1 / 1024)));
                                    } else {
                                        // The MB figure is the KB count as a float divided by
                                        // 1024, so 5242880 bytes shows 5120 / 1024 = 5.0.
                                        float fMb = nEventParam1 / 1024;
                                        showComMsg(R.string.commsg_continue, R.string.commsg_quit, R.string.commsg_notice, String.format(ctx.getString(R.string.update_tips_mb), fMb / 1024.0f));
                                    }
                                    SComMessage.waitSel();
                                    if (SComMessage.selresult == SComMessage.SAT_COMMSG_SEL_CANCEL) {
                                        modifyLatestUpdateEventParamAsPointer(2, 0);
                                        SUtility.appendLog("User canceld update!");
                                        Log.d("sog_debug", "User canceld update!");
                                        needexit = true;
                                        quit();
                                        return SAT_LAUNCH_UPDATE_PROCESS_EVENT_FAILED;
                                    }
                                }
                                // Reached after the user continues and also when the download is
                                // below the warning line. The updater is told to proceed.
                                modifyLatestUpdateEventParamAsPointer(2, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                                SUtility.appendLog(e.toString());
                            } catch (Error e) {
                                e.printStackTrace();
                                SUtility.appendLog(e.toString());
                            }
                        }

                        if (curTotaldownload > 1) {
                            updateSmallProTxt(String.format("%d/%d", curTotalshowdownload * (curProcessDownload) / curTotaldownload, curTotalshowdownload));
                        }
                    }
                } else if (nEventSubType == SAT_UPDATER_EVENT_FAILED) {
                    return SAT_LAUNCH_UPDATE_PROCESS_EVENT_FAILED;
                } else if (nEventSubType == SAT_UPDATER_EVENT_FILESTART) {
                    // File processing starts: the bar restarts and then crawls to 65 over 10
                    // seconds, and the download counters and speed text are cleared.
                    updateUIProgress(R.string.update_doupdate, 0, null, 1000, false);
                    updateUIProgress(R.string.update_doupdate, 65, null, 10000, false);
                    updateSmallProTxt("");
                    hideVersionTxt();
                } else if (nEventSubType == SAT_UPDATER_EVENT_UPDATE_SELF) {
                    return SAT_LAUNCH_UPDATE_PROCESS_EVENT_UPDATESELF;
                } else if (nEventSubType == SAT_UPDATER_EVENT_SUCESS) {
                    // Success moves the bar to 90 over 200 ms and ends the loop with COMPLETE.
                    updateUIProgress(R.string.update_doupdate, 90, null, 200, false);
                    return SAT_LAUNCH_UPDATE_PROCESS_EVENT_COMPLETE;
                } else if (nEventSubType == SAT_UPDATER_EVENT_USERABOART) {
                    return SAT_LAUNCH_UPDATE_PROCESS_EVENT_FAILED;
                }
                break;
            default:
                break;
        }
        return SAT_LAUNCH_UPDATE_PROCESS_EVENT_GOON;
    }

    /**
     * Size used for a pak whose asset cannot be opened as a file descriptor.
     * SAT_DEFAULT_FOLDER_SHOW is the fixed denominator of the install "x/10" text.
     */
    final int SAT_BASIC_SLEEP_BLOCK_SIZE = 4096;
    final int SAT_DEFAULT_FOLDER_SHOW = 10;

    /**
     * Counts entries named cpu0 to cpu9 under /sys/devices/system/cpu. The pattern matches single
     * digits only, so names like cpu10 are not counted. Any exception, including a null listing,
     * leaves the default of 1.
     */
    private int getNumCores() {
        int nCores = 1;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            class CpuFilter implements FileFilter {
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    } else {
                        return false;

                    }
                }
            }
            File[] files = dir.listFiles(new CpuFilter());
            nCores = files.length;
        } catch (Exception e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }
        return nCores;
    }
}
