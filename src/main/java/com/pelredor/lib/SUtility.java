/*
 * gathers static helpers used by both the launcher and the game activity; most act on
 * gCurActivity, which must be set before they run. paths and the dump URL come from the private
 * "global" preferences, with defaults under the files directory. files come from zip assets or
 * downloads unpacked through a temporary .stmp file, and reports go out as multipart POSTs. the
 * per-launch JSON record, appendLog and the record upload share the class lock, so threads can add
 * events while another writes the record. crash dumps are written by a chained default handler and
 * uploaded later.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * the launcher's and the game's shared helpers: paths, device state, packs, logs and reports.
 */
public class SUtility {

    /**
     * the activity almost every helper here reads; setup and SNativeActivity.onCreate replace it,
     * and a helper called while it is null throws unless it catches Exception itself.
     */
    public static Activity gCurActivity = null;
    public static TextView gNoticeView = null;
    public static TextView gCommentView = null;
    public static boolean bNativeEntered = false;
    public static boolean bStopDetail = false;
    public static boolean gSupperVersion = false;
    public static byte[] buffer = new byte[64 * 1024];
    /**
     * compared with Build.CPU_ABI by isDefaultABI.
     */
    public static String SAT_DEFAULT_ABI = "armeabi-v7a";

    public static final int SNET_NULL = 0;
    public static final int SNET_WIFI = 1;
    public static final int SNET_MOBILE = 2;

    /**
     * event numbers stored as "step" plus the number in the launch record; only
     * enter_event_downloadsvrlist marks the launch done.
     */
    public static final int enter_event_copydone = 1;
    public static final int enter_event_updatedone = 2;
    public static final int enter_event_enginedone = 3;
    public static final int enter_event_downloadsvrlist = 4;

    /**
     * in KB like /proc/meminfo, so 1024 * 1024 KB means 1 GB of total memory.
     */
    public static final long SAT_LOW_MEM_LINE_KB = 1024 * 1024;
    /**
     * SAT_HTTP_TIMEOUT is in milliseconds and is used for both connecting and reading.
     */
    public static final int SAT_HTTP_TRY_TIMES = 3;
    public static final int SAT_HTTP_TIMEOUT = 10000;

    /**
     * guarded by the class lock: every method touching it is static synchronized or locks
     * SUtility.class.
     */
    private static JSONArray gEnterRecord = new JSONArray();
    private static boolean bEnterDone = false;

    //the engine,implemented natively
    public static native void excFromUIThread(String szScript);

    public static native void nativeLog(String szText);

    public static native void preInitEngine(String szDataPath, Surface surface, boolean bLowMem);

    public static void setup(Activity activity) {
        gCurActivity = activity;
        Log.d(SSDK.TAG, "setup:" + activity.getClass().getName());
    }

    /**
     * one private preferences file holds overrides for the data, lib and log paths and the dump
     * URL; each getter falls back to a default when its key is absent.
     */
    static SharedPreferences getGlobal(Context ctx) {
        return ctx.getSharedPreferences("global", Context.MODE_PRIVATE);
    }

    public static String getDataPath() {
        return getGlobal(gCurActivity).getString("DataPath", gCurActivity.getFilesDir().getPath());
    }

    public static String getLibPath() {
        return getGlobal(gCurActivity).getString("LibPath", gCurActivity.getFilesDir().getPath() + File.separator + "libs");
    }

    public static String getLogPath() {
        return getGlobal(gCurActivity).getString("LogPath", gCurActivity.getFilesDir().getPath() + File.separator + "gameclient.log");
    }

    /**
     * empty unless set, and an empty URL makes httpUpload return false without connecting.
     */
    public static String getDumpURL(Context ctx) {
        return getGlobal(ctx).getString("DumpURL", "");
    }

    static PackageInfo getPackageInfo(Context ctx) throws Exception {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    }

    /**
     * 0 when the package info cannot be read.
     */
    public static int getVersionCode(Context ctx) {
        try {
            return getPackageInfo(ctx).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * "" when the package info cannot be read.
     */
    public static String getVersion(Context ctx) {
        try {
            return getPackageInfo(ctx).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getVersionName() {
        return getVersion(gCurActivity);
    }

    public static int getNetState() {
        try {
            ConnectivityManager cm = (ConnectivityManager) gCurActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // no active network, or one not yet connected, counts as none.
            if (info == null || !info.isConnected()) {
                return SNET_NULL;
            }
            // any connected type other than WIFI is reported as mobile.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? SNET_WIFI : SNET_MOBILE;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return SNET_NULL;
    }

    public static String getLocalIP() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    // the first non-loopback IPv4 address in enumeration order wins; IPv6
                    // addresses are skipped.
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * total memory in KB,0 when unknown.
     */
    public static long getTotalMemory() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String szLine;
                while ((szLine = reader.readLine()) != null) {
                    if (szLine.startsWith("MemTotal:")) {
                        // keeps only the digits, so "MemTotal:   2048000 kB" gives 2048000.
                        return Long.parseLong(szLine.replaceAll("[^0-9]", ""));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static boolean getTotalMemLow() {
        // an unreadable meminfo yields 0, so unknown memory counts as low.
        return getTotalMemory() < SAT_LOW_MEM_LINE_KB;
    }

    /**
     * free bytes where path lives,0 for an empty or missing path.
     */
    public static long getAvailableStorePath(String szPath) {
        try {
            // StatFs only ever gets an existing path; a null, empty or missing path gives 0.
            if (szPath == null || szPath.length() == 0 || !new File(szPath).exists()) {
                return 0;
            }
            return new StatFs(szPath).getAvailableBytes();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * free bytes on the primary external storage (where the app's external files live),0 when it is not there.
     */
    public static long getExternalStorageSize() {
        File dir = gCurActivity.getExternalFilesDir(null);
        // getExternalFilesDir gives null when the storage is not available, and this then returns
        // 0.
        return dir == null ? 0 : getAvailableStorePath(dir.getPath());
    }

    /**
     * the root of a removable card other than the primary external storage,"" when none.
     */
    public static String getExternalSDPath() {
        try {
            File[] dirs = gCurActivity.getExternalFilesDirs(null);
            // index 0 is the primary external storage, so the search starts at 1; null entries are
            // volumes not available now, and the first present one wins.
            for (int i = 1; i < dirs.length; i++) {
                if (dirs[i] != null) {
                    String szPath = dirs[i].getPath();
                    int nIdx = szPath.indexOf(File.separator + "Android" + File.separator + "data");
                    // cuts at /Android/data, so "/storage/card/Android/data/pkg/files" gives
                    // "/storage/card"; a path without that part, or with it at index 0, is
                    // returned whole.
                    return nIdx > 0 ? szPath.substring(0, nIdx) : szPath;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getABIPerfix() {
        return Build.CPU_ABI;
    }

    public static boolean isDefaultABI() {
        return getABIPerfix().equals(SAT_DEFAULT_ABI);
    }

    public static void screenWakeOn(final boolean bOn) {
        // captured now, so a later change of gCurActivity does not redirect the call; window flags
        // are changed on the UI thread through runOnUiThread.
        final Activity activity = gCurActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (bOn) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public static void clearBackground() {
        final Activity activity = gCurActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.getWindow().setBackgroundDrawable(null);
            }
        });
    }

    public static void chgViewWidth(View view, int nWidth) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = nWidth;
        view.setLayoutParams(lp);
    }

    public static void chgViewHight(View view, int nHeight) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = nHeight;
        view.setLayoutParams(lp);
    }

    public static void chgViewRXY(View view, int nX, int nY) {
        // throws ClassCastException unless the view's layout params carry margins.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.leftMargin = nX;
        lp.topMargin = nY;
        // setLayoutParams makes the change take effect in a new layout; editing lp alone would
        // not.
        view.setLayoutParams(lp);
    }

    /**
     * copies until end of stream and closes neither stream; each caller closes both.
     */
    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16 * 1024];
        int nRead;
        while ((nRead = in.read(buf)) != -1) {
            out.write(buf, 0, nRead);
        }
    }

    /**
     * overwrites szPath; returns false, with the reason logged, when the asset is missing or
     * writing fails.
     */
    public static boolean copyAssetFile(Context ctx, String szAsset, String szPath) {
        try {
            InputStream in = ctx.getAssets().open(szAsset);
            OutputStream out = new FileOutputStream(szPath);
            try {
                copyStream(in, out);
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            appendLog("copyAssetFile " + szAsset + " failed:" + e);
        } catch (Error e) {
            e.printStackTrace();
            appendLog(e.toString());
        }
        return false;
    }

    /**
     * unpacks the pack asset into dir,false when it is missing or broken.
     */
    public static boolean extractAssetData(Context ctx, String szAsset, String szDir) {
        File dir = new File(szDir);
        dir.mkdirs();
        // the temp file sits in the target dir, named after the asset's last segment
        // ("pack/res.zip" becomes "res.zip.stmp"), and is deleted whether or not unpacking worked.
        File tmp = new File(dir, new File(szAsset).getName() + ".stmp");
        try {
            // && skips unpacking when the copy failed.
            return copyAssetFile(ctx, szAsset, tmp.getPath()) && unCompressData(tmp.getPath(), szDir);
        } finally {
            tmp.delete();
        }
    }

    /**
     * writes each entry relative to szDir, replacing files already there; a failure returns false
     * after earlier entries have been written.
     */
    public static boolean unCompressData(String szPak, String szDir) {
        try {
            ZipFile zip = new ZipFile(szPak);
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File target = new File(szDir, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // parents are made here because an archive need not hold a directory entry
                    // before the files inside it.
                    target.getParentFile().mkdirs();
                    InputStream in = zip.getInputStream(entry);
                    OutputStream out = new FileOutputStream(target);
                    try {
                        copyStream(in, out);
                    } finally {
                        in.close();
                        out.close();
                    }
                }
            } finally {
                zip.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            appendLog("unCompressData " + szPak + " failed:" + e);
        } catch (Error e) {
            e.printStackTrace();
            appendLog(e.toString());
        }
        return false;
    }

    /**
     * any answer but 200 counts as failure; the target is overwritten on each call.
     */
    static boolean httpDownload(String szURL, File target) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(szURL).openConnection();
            conn.setConnectTimeout(SAT_HTTP_TIMEOUT);
            conn.setReadTimeout(SAT_HTTP_TIMEOUT);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(target);
                try {
                    copyStream(in, out);
                } finally {
                    in.close();
                    out.close();
                }
                return true;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            appendLog("download " + szURL + " failed:" + e);
        } catch (Error e) {
            e.printStackTrace();
            appendLog(e.toString());
        }
        return false;
    }

    /**
     * downloads the pack at url (a few tries),unpacks it into dir and deletes the download.
     */
    public static boolean tryhttpDownloadExtractTo(String szDir, String szURL) {
        File dir = new File(szDir);
        dir.mkdirs();
        // named after the last URL segment, so a URL ending in /data.zip gives data.zip.stmp in
        // szDir.
        File tmp = new File(dir, szURL.substring(szURL.lastIndexOf('/') + 1) + ".stmp");
        try {
            // only the download is retried, up to SAT_HTTP_TRY_TIMES (3) times; a failed unpack
            // returns false at once.
            for (int nTry = 0; nTry < SAT_HTTP_TRY_TIMES; nTry++) {
                if (httpDownload(szURL, tmp)) {
                    return unCompressData(tmp.getPath(), szDir);
                }
            }
            return false;
        } finally {
            tmp.delete();
        }
    }

    /**
     * true when the file opens as a zip archive, which reads its directory but not each entry's
     * data.
     */
    public static boolean zipChkValid(String szPath) {
        try {
            new ZipFile(szPath).close();
            return true;
        } catch (Exception e) {
            return false;
        } catch (Error e) {
            return false;
        }
    }

    public static boolean safeDeleteFile(String szPath) {
        File file = new File(szPath);
        // a file that is already missing counts as deleted.
        return !file.exists() || file.delete();
    }

    /**
     * deletes all that dir holds but its child named szKeep,and dir itself when bSelf.
     */
    public static void deleteDirectory(File dir, String szKeep, boolean bSelf) {
        // listFiles is null when dir is not a directory or cannot be read; then only dir itself
        // may be deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals(szKeep)) {
                    continue;
                }
                if (file.isDirectory()) {
                    // szKeep spares only dir's direct children; deeper levels are deleted
                    // entirely, so keeping "a" spares dir/a but not dir/b/a.
                    deleteDirectory(file, null, true);
                } else {
                    file.delete();
                }
            }
        }
        if (bSelf) {
            // File.delete fails on a directory that is not empty, so a kept child leaves dir in
            // place.
            dir.delete();
        }
    }

    /**
     * opens the log in append mode on each call; the class lock, shared with the launch record
     * methods, keeps lines from interleaving. failures only reach logcat, never the caller.
     */
    public static synchronized void appendLog(String szText) {
        try {
            FileWriter writer = new FileWriter(getLogPath(), true);
            try {
                String szTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                writer.write(szTime + " " + szText + "\n");
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            Log.d("SOG", "appendLog failed:" + e);
        } catch (Error e) {
            Log.d("SOG", "appendLog failed:" + e);
        }
    }

    static File getDumpDir() {
        return new File(getDataPath() + File.separator + "dump");
    }

    /**
     * an uncaught exception is written to a dump file under the data path,then handed on.
     */
    public static void setupUnhandledException() {
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // installing twice would chain the handler to itself; the instanceof check keeps one.
        if (prev instanceof SDumpHandler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new SDumpHandler(prev));
    }

    static class SDumpHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler prev;

        SDumpHandler(Thread.UncaughtExceptionHandler prev) {
            this.prev = prev;
        }

        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                File dir = getDumpDir();
                dir.mkdirs();
                StringWriter trace = new StringWriter();
                ex.printStackTrace(new PrintWriter(trace));
                // one file per crash, named by the current time in milliseconds.
                FileWriter writer = new FileWriter(new File(dir, System.currentTimeMillis() + ".dmp"));
                try {
                    writer.write("version:" + getVersionName() + "\nthread:" + thread.getName() + "\n" + trace);
                } finally {
                    writer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            // handing on keeps the previous handler's behaviour, such as ending the process, after
            // the dump is written.
            if (prev != null) {
                prev.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * uploads each crash dump to the DumpURL in the background,deleting those sent.
     */
    public static void chkUploadingDmp() {
        // null when the dump dir does not exist, and then nothing happens.
        final File[] files = getDumpDir().listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        // read on the calling thread; the new thread then sends the files one at a time, and any
        // not sent stay for a later call.
        final String szURL = getDumpURL(gCurActivity);
        new Thread(new Runnable() {
            public void run() {
                for (File file : files) {
                    if (httpUpload(file.getPath(), szURL)) {
                        file.delete();
                    }
                }
            }
        }).start();
    }

    /**
     * posts the file as multipart form data,true when the server answers 200.
     */
    public static boolean httpUpload(String szPath, String szURL) {
        return httpUpload(szPath, szURL, new File(szPath).getName());
    }

    static boolean httpUpload(String szPath, String szURL, String szName) {
        // an empty URL returns false at once, without opening a connection.
        if (szURL == null || szURL.length() == 0) {
            return false;
        }
        // a fresh boundary from the clock for each request; the body is one part, field "file",
        // named szName, holding the raw file bytes.
        String szBoundary = "----SOG" + System.currentTimeMillis();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(szURL).openConnection();
            conn.setConnectTimeout(SAT_HTTP_TIMEOUT);
            conn.setReadTimeout(SAT_HTTP_TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + szBoundary);
            try {
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.writeBytes("--" + szBoundary + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + szName + "\"\r\n");
                out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
                InputStream in = new FileInputStream(szPath);
                try {
                    copyStream(in, out);
                } finally {
                    in.close();
                }
                // the boundary with a trailing -- ends the multipart body.
                out.writeBytes("\r\n--" + szBoundary + "--\r\n");
                out.close();
                // reading the response code completes the request; only 200 counts as success.
                return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.d("SOG", "httpUpload " + szPath + " failed:" + e);
        } catch (Error e) {
            Log.d("SOG", "httpUpload " + szPath + " failed:" + e);
        }
        return false;
    }

    public static void backgroundUploadTo(final String szPath, final String szURL, final boolean bDelete) {
        new Thread(new Runnable() {
            public void run() {
                // the file is deleted only when the upload succeeded and bDelete is set.
                if (httpUpload(szPath, szURL) && bDelete) {
                    new File(szPath).delete();
                }
            }
        }).start();
    }

    /**
     * starts this launch's record.
     */
    public static synchronized void GEnterApp() {
        // a fresh array drops the records of any earlier launch in this process.
        gEnterRecord = new JSONArray();
        bEnterDone = false;
        GEnterPut("enter", new JSONObject());
    }

    /**
     * each item is {"time": ms, key: value}, so GEnterWriteLog(3, msg) adds {"time": ..., "step3":
     * msg}; JSON errors are only printed.
     */
    static synchronized void GEnterPut(String szKey, Object value) {
        try {
            JSONObject item = new JSONObject();
            item.put("time", System.currentTimeMillis());
            item.put(szKey, value);
            gEnterRecord.put(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void GEnterWriteLog(int nEvent, JSONObject msg) {
        GEnterPut("step" + nEvent, msg);
        // done is set only by enter_event_downloadsvrlist, whatever order the other events come
        // in.
        if (nEvent == enter_event_downloadsvrlist) {
            bEnterDone = true;
        }
    }

    public static void GEnterWriteError(String szText) {
        GEnterPut("error", szText);
        appendLog("GEnter error:" + szText);
    }

    public static synchronized boolean GEnterIsDone() {
        return bEnterDone;
    }

    /**
     * the user left the launcher (1 before the launch was done,2 after): noted,and the record uploaded after the delay.
     */
    public static void handleEnterLeave(int nType, final long nDelayMs) {
        GEnterPut("leave", nType);
        // interrupting the sleeping thread drops the upload; otherwise the record, including this
        // leave item, goes out after nDelayMs.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(nDelayMs);
                } catch (InterruptedException e) {
                    return;
                }
                UploadReport();
            }
        }).start();
    }

    /**
     * uploads this launch's record and the log to the DumpURL.
     */
    public static boolean UploadReport() {
        String szURL = getDumpURL(gCurActivity);
        // the record is first written to enter.json in the data path, and that file is what gets
        // uploaded.
        File record = new File(getDataPath() + File.separator + "enter.json");
        try {
            FileWriter writer = new FileWriter(record);
            try {
                // holding the class lock while serializing keeps a concurrent GEnterPut from
                // changing the array mid-write.
                synchronized (SUtility.class) {
                    writer.write(gEnterRecord.toString());
                }
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // both uploads run even if the first fails; the result is true only when both got 200.
        boolean bResult = httpUpload(record.getPath(), szURL);
        return httpUpload(getLogPath(), szURL) && bResult;
    }

    /**
     * uploads the log under the type's name.
     */
    public static void UploadReportByType(final String szType, boolean bAsync) {
        Runnable upload = new Runnable() {
            public void run() {
                // the same log file goes up named after the type plus ".log", so "crash" becomes
                // crash.log; the result is ignored.
                httpUpload(getLogPath(), getDumpURL(gCurActivity), szType + ".log");
            }
        };
        if (bAsync) {
            new Thread(upload).start();
        } else {
            // runs on the caller's thread when bAsync is false.
            upload.run();
        }
    }
}
