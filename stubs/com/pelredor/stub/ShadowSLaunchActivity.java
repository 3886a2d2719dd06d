// Stand-in for the native autoupdater behind SLaunchActivity's native methods (a Robolectric shadow; the
// updater module is not here). It talks to the update server at launcher.cfg's BaseUrl (see UpdateServer):
// BaseUrl/version.ini is the server's version; BaseUrl/update.lst lists the update's files, one path a line
// ('#' starts a comment), each fetched from BaseUrl/<path> into the data path; an .apk among them is saved
// as reinstall.apk and ends the update in UPDATE_SELF.
package com.pelredor.stub;

import com.pelredor.lib.SIniReader;
import com.pelredor.lib.SLaunchActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(SLaunchActivity.class)
public class ShadowSLaunchActivity extends ShadowActivity {

    static final int DOWNLOAD_EVENT = 0, UPDATE_EVENT = 1;
    static final int FAILED = 0, FILESTART = 2, UPDATE_SELF = 3, SUCESS = 4, USERABOART = 5, DOWNLOADWAIT = 6;
    static final int PROCESS = 3, FILE_END = 4;
    static final int CHUNK = 16 * 1024;

    static String dataPath = "";
    static String baseUrl = "";
    static LinkedBlockingQueue<int[]> events = new LinkedBlockingQueue<int[]>();
    static volatile int[] latest = new int[5];
    static Thread worker = null;
    static final Object answerLock = new Object();
    static int answer = -1;

    @Implementation
    protected static boolean prepareUpdate(String szDataPath, String szLibPath, String szLogPath, String szPkgName, String szABIPrefix, int nVersionCode) {
        dataPath = szDataPath;
        try {
            baseUrl = new SIniReader(szDataPath + File.separator + "launcher.cfg", "GBK").getValue("Cfg", "BaseUrl");
        } catch (IOException e) {
            baseUrl = "";
        }
        return true;
    }

    static byte[] fetch(String szURL) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(szURL).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        } finally {
            conn.disconnect();
        }
    }

    static long[] version(SIniReader ini) {
        String[] keys = {"AppVersionMajor", "AppVersionMinor", "AppVersionRevision", "AppVersionBuild"};
        long[] v = new long[keys.length];
        for (int i = 0; i < keys.length; i++) {
            v[i] = Long.parseLong(ini.getValue("Version", keys[i]));
        }
        return v;
    }

    @Implementation
    protected static int chkNeedUpdate() {
        long[] server;
        try {
            server = version(new SIniReader(new ByteArrayInputStream(fetch(baseUrl + "version.ini"))));
        } catch (Exception e) {
            return 0;
        }
        long[] local = {0, 0, 0, 0};
        try {
            local = version(new SIniReader(dataPath + File.separator + "version.ini", "GBK"));
        } catch (Exception e) {
            // no local version: any server version is newer
        }
        for (int i = 0; i < local.length; i++) {
            if (server[i] != local[i]) {
                return server[i] > local[i] ? 1 : 2;
            }
        }
        return 2;
    }

    @Implementation
    protected static boolean isSupperVersion() {
        return false;
    }

    static void emit(int... event) {
        events.add(Arrays.copyOf(event, 5));
    }

    @Implementation
    protected static boolean startUpdate(boolean bFullInstall) {
        events = new LinkedBlockingQueue<int[]>();
        answer = -1;
        worker = new Thread(new Runnable() {
            public void run() {
                try {
                    update();
                } catch (InterruptedException e) {
                    // doneUpdate ended it
                } catch (Exception e) {
                    emit(UPDATE_EVENT, FAILED);
                }
            }
        }, "autoupdater");
        worker.start();
        return true;
    }

    static void update() throws Exception {
        byte[] serverVersion = fetch(baseUrl + "version.ini");
        List<String> files = new ArrayList<String>();
        try {
            for (String szLine : new String(fetch(baseUrl + "update.lst"), StandardCharsets.UTF_8).split("\n")) {
                szLine = szLine.trim();
                if (szLine.length() > 0 && !szLine.startsWith("#")) {
                    files.add(szLine);
                }
            }
        } catch (IOException e) {
            // no list: an update without files
        }
        File staging = new File(dataPath, "update.tmp");
        if (!files.isEmpty()) {
            long[] sizes = new long[files.size()];
            long nTotal = 0;
            for (int i = 0; i < sizes.length; i++) {
                HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + files.get(i)).openConnection();
                conn.setRequestMethod("HEAD");
                if (conn.getResponseCode() != 200) {
                    throw new IOException("missing " + files.get(i));
                }
                sizes[i] = conn.getContentLengthLong();
                nTotal += sizes[i];
                conn.disconnect();
            }
            emit(UPDATE_EVENT, DOWNLOADWAIT, files.size(), (int) nTotal, 1);
            synchronized (answerLock) {
                while (answer < 0) {
                    answerLock.wait();
                }
            }
            if (answer == 0) {
                emit(UPDATE_EVENT, USERABOART);
                return;
            }
            for (int i = 0; i < sizes.length; i++) {
                download(files.get(i), sizes[i], new File(staging, files.get(i)));
                emit(DOWNLOAD_EVENT, FILE_END, i + 1, files.size());
            }
        }
        emit(UPDATE_EVENT, FILESTART);
        boolean bSelf = false;
        for (String szFile : files) {
            File target = new File(dataPath, szFile);
            if (szFile.endsWith(".apk")) {
                target = new File(dataPath, "reinstall.apk");
                bSelf = true;
            }
            target.getParentFile().mkdirs();
            target.delete();
            if (!new File(staging, szFile).renameTo(target)) {
                throw new IOException("can not place " + szFile);
            }
        }
        try (OutputStream out = new FileOutputStream(new File(dataPath, "version.ini"))) {
            out.write(serverVersion);
        }
        emit(UPDATE_EVENT, bSelf ? UPDATE_SELF : SUCESS);
    }

    static void download(String szFile, long nSize, File target) throws Exception {
        target.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + szFile).openConnection();
        long nStart = System.nanoTime();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[CHUNK];
            long nDone = 0;
            int nRead;
            while ((nRead = in.read(buf)) != -1) {
                out.write(buf, 0, nRead);
                nDone += nRead;
                long nSpeed = Math.max(1, nDone * 1000000000L / Math.max(1, System.nanoTime() - nStart));
                emit(DOWNLOAD_EVENT, PROCESS, (int) nDone, (int) nSize, (int) Math.min(Integer.MAX_VALUE, nSpeed));
            }
        } finally {
            conn.disconnect();
        }
    }

    @Implementation
    protected static boolean peekUpdateEvent() {
        try {
            int[] event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                latest = event;
                return true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    @Implementation
    protected static int getLatestUpdateEventType() {
        return latest[0];
    }

    @Implementation
    protected static int getLatestUpdateEventSubType() {
        return latest[1];
    }

    @Implementation
    protected static int getLatestUpdateEventParam(int nIndex) {
        return latest[nIndex + 2];
    }

    @Implementation
    protected static void modifyLatestUpdateEventParamAsPointer(int nIndex, int nValue) {
        latest[nIndex + 2] = nValue;
        if (latest[0] == UPDATE_EVENT && latest[1] == DOWNLOADWAIT && nIndex == 2) {
            synchronized (answerLock) {
                answer = nValue;
                answerLock.notifyAll();
            }
        }
    }

    @Implementation
    protected static void doneUpdate() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    @Implementation
    protected static boolean chkUpdateCfg(String szName, String szLocalPath, String szURL, String szCRCURL, String szCRCName, int nFlag) {
        if (szURL == null || szURL.length() == 0) {
            return false;
        }
        try {
            byte[] data = fetch(szURL);
            try (OutputStream out = new FileOutputStream(szLocalPath)) {
                out.write(data);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static void downloadSvrList() {
        // the server list belongs to the game's server, which is not here
    }
}
