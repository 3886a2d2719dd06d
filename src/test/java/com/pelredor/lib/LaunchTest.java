/*
 * Robolectric tests that drive SLaunchActivity and SNativeActivity through the steps the app runs:
 * a focused launcher shows the logo and opening video, installs the bundled data into the data
 * path it picks, checks the network, and starts SNativeActivity and SService. Most tests build an
 * unfocused launcher and call one of its steps directly (chkInstall, chkReinstall, moveProcess,
 * preLog). Steps that block, such as chkInstall, run on a worker via onWorker or worker, so a
 * dialog they raise can be answered from the test thread. Tests that need the update check or the
 * dump upload bring up a local HTTP server and stop it in finally.
 */
package com.pelredor.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelredor.stub.Phone;
import com.pelredor.stub.ShadowSNativeActivity;
import com.pelredor.stub.ShadowSUtility;
import com.pelredor.stub.UpdateServer;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tmgp.mqfs.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * the launcher's work (all but the update check, in UpdateTest) and the game activity's (its accelerometer runs through SSDK in SdkTest), as the app joins them.
 */
public class LaunchTest extends AppTest {

    /**
     * the Robolectric application; its shadow records the activities and services the app starts,
     * which the tests pop in order.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * the "global" preferences are where, as these tests read them, the app keeps FirstRun,
     * DumpURL, UsrVedioCancel and UpdateApk.
     */
    SharedPreferences global() {
        return app.getSharedPreferences("global", Context.MODE_PRIVATE);
    }

    /**
     * unlike AppTest.launcher, this also gives the launcher window focus, and in these tests that
     * is what sets the launch going.
     */
    ActivityController<SLaunchActivity> focusedLauncher() {
        ActivityController<SLaunchActivity> c = Robolectric.buildActivity(SLaunchActivity.class, Phone.launchIntent()).setup();
        c.windowFocusChanged(true);
        return c;
    }

    static void idle(long nMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(nMs));
    }

    static String text(SLaunchActivity launcher, int nId) {
        return ((TextView) launcher.findViewById(nId)).getText().toString();
    }

    @Test
    public void firstRunInstallsChecksForUpdatesAndStartsTheGame() throws Exception {
        // the local update server serves a version.ini with build 0 on port 18931, the port the
        // DumpURL check below expects.
        File serverDir = Files.createTempDirectory("update").toFile();
        write(new File(serverDir, "version.ini"), version(0));
        HttpServer server = UpdateServer.start(serverDir, 18931);
        try {
            SLaunchActivity launcher = focusedLauncher().get();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());//the logo,then the opening video
            // vLogo being set is the point after which the latest dialog holds the opening video
            // rather than the logo.
            idleUntil(() -> launcher.vLogo != null);
            VideoView video = Phone.findVideo(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            // the video is played from an app resource URI, checked here only by its id suffix.
            assertTrue(shadowOf(video).getVideoURIString().endsWith("/2131034112"));
            // calling the completion listener by hand stands in for the video playing to its end,
            // which lets the launch carry on.
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            Intent[] started = {null};
            // the one-element array carries the found intent out of the lambda, which can only
            // assign into an effectively final holder.
            idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(SNativeActivity.class.getName(), started[0].getComponent().getClassName());
            // the default -1 makes a missing LogoShow extra fail the check instead of reading as
            // 0.
            assertEquals(0, started[0].getIntExtra("LogoShow", -1));
            assertEquals(SService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            assertNotNull(ShadowSUtility.preInit);
            assertTrue(SUtility.GEnterIsDone());
            // external storage has room here, so the data goes to the external files dir;
            // theFirstInstallGoesWhereThereIsRoom covers the other case.
            assertEquals(app.getExternalFilesDir(null).getPath(), SUtility.getDataPath());
            for (String szName : new String[] {"version.ini", "launcher.cfg", "paklist.txt"}) {
                assertTrue(szName, new File(SUtility.getDataPath(), szName).exists());
            }
            // after the first run FirstRun is false, DumpURL points at the update server's /dump,
            // and UsrVedioCancel marks the video as seen for later launches.
            assertFalse(global().getBoolean("FirstRun", true));
            assertEquals("http://localhost:18931/dump", global().getString("DumpURL", ""));
            assertTrue(global().getBoolean("UsrVedioCancel", false));
            // the launcher finishes itself only after starting the game, so this waits for that.
            idleUntil(launcher::isFinishing);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void startupSetsUpOneLauncherAndBringsARunningGameToTheFront() {
        // with sensor rotation on, the launcher still asks for SENSOR_LANDSCAPE.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        SLaunchActivity launcher = launcher();
        assertSame(launcher, SUtility.gCurActivity);
        assertEquals(View.INVISIBLE, launcher.findViewById(R.id.mainframe).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, launcher.getRequestedOrientation());

        // a fake task whose top and base activity are SNativeActivity makes the second launcher
        // see a game already running.
        ActivityManager.RunningTaskInfo game = new ActivityManager.RunningTaskInfo();
        game.topActivity = game.baseActivity = new ComponentName(app, SNativeActivity.class);
        game.numRunning = 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(game));
        SLaunchActivity second = launcher();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SNativeActivity.class.getName(), started.getComponent().getClassName());
        // the flags equal REORDER_TO_FRONT exactly, so no new task or cleared stack is asked for;
        // the launcher then finishes.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
        assertTrue(second.isFinishing());
    }

    @Test
    public void aSeenVideoIsSkippedAndTheShowWaitsForTheGameOnADeviceWithoutGLES2() throws Exception {
        // the video counts as seen, so vLogo stays null and the launch skips it.
        global().edit().putBoolean("UsrVedioCancel", true).commit();
        // an empty ConfigurationInfo reports reqGlEsVersion 0, the case of a device without GLES
        // 2.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(new ConfigurationInfo());
        SLaunchActivity launcher = focusedLauncher().get();
        idleUntil(() -> launcher.bScreenPrepared);
        assertNull(launcher.vLogo);
        // joining accThread lets its work end before the limit_graphic text is awaited.
        launcher.accThread.join();
        idleUntil(() -> text(launcher, R.id.mainTxt).equals(launcher.getString(R.string.limit_graphic)));
        // the show frame stays empty until launchShow is called.
        assertEquals(0, ((ViewGroup) launcher.findViewById(R.id.show)).getChildCount());

        launcher.launchShow();//the game is prepared: the loading show starts
        idleUntil(() -> launcher.findViewById(R.id.mainframe).getVisibility() == View.VISIBLE);
        assertTrue(((ViewGroup) launcher.findViewById(R.id.show)).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void chkSupportRefusesATooSmallScreen() {
        assertTrue(launcher().chkSupport());
        // a 100 by 100 dp screen at mdpi is too small, and nLastProcStrId records limit_normal as
        // the reason.
        RuntimeEnvironment.setQualifiers("w100dp-h100dp-mdpi");
        assertFalse(launcher().chkSupport());
        assertEquals(R.string.limit_normal, SLaunchActivity.nLastProcStrId);
    }

    @Test
    public void theFirstInstallGoesWhereThereIsRoom() throws Exception {
        SLaunchActivity launcher = launcher();
        // chkInstall can block on a dialog, so it runs on a worker while the looper is idled.
        assertTrue(onWorker(launcher::chkInstall));
        assertEquals(app.getExternalFilesDir(null).getPath(), SUtility.getDataPath());
        // the libs always go under the internal files dir, wherever the data goes.
        assertEquals(app.getFilesDir().getPath() + "/libs", SUtility.getLibPath());

        // clearing the preferences forgets the first install; registerStats gives the external dir
        // 100 blocks with 0 free and 0 available, so the data and the log go to the internal files
        // dir instead.
        global().edit().clear().commit();
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100, 0, 0);
        assertTrue(onWorker(launcher::chkInstall));
        assertEquals(app.getFilesDir().getPath(), SUtility.getDataPath());
        assertEquals(app.getFilesDir().getPath() + "/gameclient.log", SUtility.getLogPath());
    }

    @Test
    public void reinstallWhenTheBundleIsNewerOrAPakIsMissingKeepsTheUsers() throws Exception {
        SLaunchActivity launcher = launcher();
        onWorker(launcher::chkInstall);
        File data = new File(SUtility.getDataPath());
        File stale = new File(data, "stale.txt");
        File save = new File(data, "users/save.dat");
        write(stale, "x");
        write(save, "x");
        // same version and every pak present: nothing is reinstalled, so the stray file stays.
        assertTrue(onWorker(launcher::chkInstall));//same version,complete
        assertTrue(stale.exists());

        // major 0 makes the installed version older than the bundle's, so reinstalling wipes the
        // data folder but keeps users/save.dat.
        write(new File(data, "version.ini"), version(0).replace("AppVersionMajor=1", "AppVersionMajor=0"));
        assertTrue(onWorker(launcher::chkInstall));
        assertFalse(stale.exists());
        assertTrue(save.exists());

        write(stale, "x");
        // build 5 is newer than the bundle, yet with paklist.txt gone the install counts as broken
        // and asks through a str_broken dialog.
        write(new File(data, "version.ini"), version(5));//newer here,but a pak is missing
        new File(data, "paklist.txt").delete();
        // worker rather than onWorker, because the test has to press the dialog's positive button
        // while chkInstall waits for it.
        FutureTask<Boolean> install = worker(launcher::chkInstall);
        idleUntil(() -> dialog() != null);
        assertEquals(launcher.getString(R.string.str_broken), shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(install::isDone);
        assertTrue(install.get());
        assertFalse(stale.exists());
        assertTrue(new File(data, "paklist.txt").exists());
    }

    @Test
    public void brokenOrMissingPacksAreRefused() throws Exception {
        SLaunchActivity launcher = launcher();
        File dir = Files.createTempDirectory("packs").toFile();
        File broken = new File(dir, "broken.spk");
        write(broken, "not a pack");
        // a text file is neither a valid zip nor can it be decompressed, and a missing asset fails
        // too, while the bundled lib.spk extracts.
        assertFalse(SUtility.zipChkValid(broken.getPath()));
        assertFalse(SUtility.unCompressData(broken.getPath(), dir.getPath()));
        assertFalse(SUtility.extractAssetData(launcher, "missing.spk", dir.getPath()));
        assertTrue(SUtility.extractAssetData(launcher, "lib.spk", dir.getPath()));
    }

    @Test
    public void aDownloadedApkGoesToTheInstallerAtMostTwice() throws Exception {
        SLaunchActivity launcher = launcher();
        onWorker(launcher::chkInstall);
        File apk = new File(SUtility.getDataPath(), "reinstall.apk");
        write(apk, "not an apk");
        // a file that isn't an apk is refused and deleted.
        assertFalse(launcher.chkReinstall());
        assertFalse(apk.exists());
        // each valid apk starts the installer with the package-archive type and raises UpdateApk
        // by one, 1 then 2; on the third try it is refused and deleted.
        for (int nTimes = 1; nTimes <= 2; nTimes++) {
            copy("reinstall-v2.apk", apk);
            assertTrue(launcher.chkReinstall());
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(apk.getPath(), install.getData().getPath());
            assertEquals(nTimes, global().getInt("UpdateApk", 0));
        }
        assertFalse(launcher.chkReinstall());
        assertFalse(apk.exists());
    }

    void copy(String szResource, File to) throws IOException {
        // the apk is read from the test classpath, and REPLACE_EXISTING overwrites the file the
        // previous round left.
        Files.copy(getClass().getResourceAsStream("/" + szResource), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void withoutNetworkTheUserRetriesOrQuits() throws Exception {
        // no network, and the video marked as seen, so the launch reaches the network check
        // without waiting for playback.
        Phone.setNet("none");
        global().edit().putBoolean("UsrVedioCancel", true).commit();
        SLaunchActivity launcher = focusedLauncher().get();
        idleUntil(() -> dialog() != null);
        AlertDialog first = dialog();
        assertEquals(launcher.getString(R.string.commsg_nonetwork), shadowOf(first).getMessage().toString());
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the retry brings up a new dialog object, so the wait is for one that isn't first; its
        // negative button then exits with status 0.
        idleUntil(() -> dialog() != null && dialog() != first);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(0, idleUntilExit());
    }

    @Test
    public void progressGoesBackThroughFullAndTheTextsFollowTheLauncher() {
        SLaunchActivity launcher = launcher();
        ProgressBar bar = launcher.findViewById(R.id.process);
        // moveProcess(80, 0) sets 80 at once; asking for 20 goes on up to 100 first and reaches 20
        // only after 200 ms of looper time, then moveProcess(60, 400) moves gradually, between 20
        // and 60 after 100 ms and at 60 after 1100 ms.
        launcher.moveProcess(80, 0);
        assertEquals(80, bar.getProgress());
        launcher.moveProcess(20, 0);
        assertEquals(100, bar.getProgress());
        idle(200);
        assertEquals(20, bar.getProgress());
        launcher.moveProcess(60, 400);
        idle(100);
        assertTrue(bar.getProgress() > 20 && bar.getProgress() < 60);
        idle(1000);
        assertEquals(60, bar.getProgress());

        // the text updates are posted to the main looper, so idle(0) runs them before the checks;
        // the main text becomes the welcome string, a space and "1/2".
        launcher.updateUIProgress(R.string.welcome, -1, "1/2", 0, false);
        launcher.cmdComment(0);
        launcher.updateVersionTxt("5KB/s");
        launcher.updateSmallProTxt("1/3");
        idle(0);
        assertEquals(launcher.getString(R.string.welcome) + " 1/2", text(launcher, R.id.mainTxt));
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, launcher.findViewById(R.id.commentTxt).getVisibility());
        assertEquals("5KB/s", text(launcher, R.id.versionTxt));
        assertEquals("1/3", text(launcher, R.id.smallprogress));
        // cmdComment(1) shows the comment text that cmdComment(0) hid.
        launcher.cmdComment(1);
        idle(0);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.commentTxt).getVisibility());
    }

    @Test
    public void theLogIsCutAt256KB() throws Exception {
        SLaunchActivity launcher = launcher();
        File log = new File(SUtility.getLogPath());
        write(log, "x".repeat(100));
        // a 100-byte log is kept, while one of 256 * 1024 = 262144 bytes is emptied, so a log of
        // exactly 256 KB is already cut.
        launcher.preLog();
        assertEquals(100, log.length());
        write(log, "x".repeat(256 * 1024));
        launcher.preLog();
        assertEquals(0, log.length());
    }

    @Test
    public void crashDumpsAndTheLaunchRecordGoToTheDumpURL() throws Exception {
        launcher();
        List<String> uploads = Collections.synchronizedList(new ArrayList<String>());
        // port 0 on loopback picks a free port; the handler records the filename of each multipart
        // upload, or "?" when there is none.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/dump", exchange -> {
            Matcher name = Pattern.compile("filename=\"([^\"]+)\"").matcher(new String(exchange.getRequestBody().readAllBytes()));
            uploads.add(name.find() ? name.group(1) : "?");
            // a length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            global().edit().putString("DumpURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/dump").commit();
            // the uncaught exception in this thread leaves exactly one dump file in the data
            // path's dump folder.
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crash.start();
            crash.join();
            File dumps = new File(SUtility.getDataPath(), "dump");
            assertEquals(1, dumps.listFiles().length);
            // chkUploadingDmp uploads the dump and removes it, so an empty folder marks the upload
            // done.
            SUtility.chkUploadingDmp();
            idleUntil(() -> dumps.listFiles().length == 0);
            SUtility.appendLog("a line");
            // UploadReport sends enter.json and then the log after the dump, in that order.
            assertTrue(SUtility.UploadReport());
            assertTrue(uploads.get(0).endsWith(".dmp"));
            assertEquals(List.of("enter.json", "gameclient.log"), uploads.subList(1, 3));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void iniFilesHaveSectionsKeysAndComments() throws Exception {
        // lines starting with ; or # are skipped and keys and values trimmed, so "#k=1" adds no
        // key and a missing key or section reads as an empty string.
        SIniReader ini = new SIniReader(new ByteArrayInputStream("; note\n[Cfg]\n BaseUrl = http://h/ \n#k=1\n[Other]\nk=2\n".getBytes()));
        assertEquals("http://h/", ini.getValue("Cfg", "BaseUrl"));
        assertEquals("", ini.getValue("Cfg", "k"));
        assertEquals("2", ini.getValue("Other", "k"));
        assertEquals("", ini.getValue("None", "k"));
        try {
            // the constructor that takes a path and a charset throws IOException for a file that
            // can't be read.
            new SIniReader("/no/such.ini", "GBK");
            fail();
        } catch (IOException expected) {
            // unreadable
        }
    }

    @Test
    public void theGameActivityHostsTheEngineGoesOnWithTheLogoAndHandsOnItsLifecycle() throws Exception {
        // the game is started with the logo extras; its logo dialog shows at first and is gone
        // after 600 ms of looper time.
        Intent intent = new Intent(app, SNativeActivity.class).putExtra("LogoShow", 1).putExtra("LogoState", 1).putExtra("LogoTime", 1500L);
        ActivityController<SNativeActivity> c = Robolectric.buildActivity(SNativeActivity.class, intent).setup();
        SNativeActivity game = c.get();
        assertSame(game, SUtility.gCurActivity);
        assertTrue(SUtility.bNativeEntered);
        assertTrue(SSDK.gSDKInited);
        Dialog logo = ShadowDialog.getLatestDialog();
        assertTrue(logo.isShowing());
        idle(600);
        assertFalse(logo.isShowing());

        SurfaceView view = (SurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // a surface change of 1280 by 720 is passed on to the native side's surface size.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 1280, 720);
        assertArrayEquals(new int[] {1280, 720}, ShadowSNativeActivity.surfaceSize);
        Intent wake = new Intent();
        // newIntent replaces the activity's intent with the new one.
        c.newIntent(wake);
        assertSame(wake, game.getIntent());
    }
}
