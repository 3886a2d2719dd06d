/*
 * Runs the launcher's update check against a local HTTP server that serves a temporary folder,
 * with the launcher's data path pointed at a second temporary folder. Each test starts the device
 * at version 0 and fills the server side with serve() or by hand. It then runs the check and
 * asserts the result code, the files that arrive and any dialog. The mobile test keeps the check
 * running on a worker so it can answer the dialog first.
 */
package com.pelredor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.pelredor.stub.Phone;
import com.pelredor.stub.UpdateServer;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tmgp.mqfs.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * the update check through SLaunchActivity.chkUpdate(), against the update server stand-in on a folder of the test's.
 */
public class UpdateTest extends AppTest {

    File serverDir;
    File dataDir;
    HttpServer server;
    SLaunchActivity launcher;

    @Before
    public void prepareUpdate() throws Exception {
        serverDir = Files.createTempDirectory("server").toFile();
        dataDir = Files.createTempDirectory("data").toFile();
        // Port 0 lets the system choose a free port, which cfg reads back from the server's
        // address.
        server = UpdateServer.start(serverDir, 0);
        launcher = launcher();
        // commit() writes the data path at once, before any check reads it.
        launcher.getSharedPreferences("global", Context.MODE_PRIVATE).edit().putString("DataPath", dataDir.getPath()).commit();
        cfg(server.getAddress().getPort());
        // Local version 0 against the server's version 1 from serve() is what makes an update due.
        write(new File(dataDir, "version.ini"), version(0));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    void cfg(int nPort) throws Exception {
        // The mobile test counts on its 40 KB update being above this warning line.
        write(new File(dataDir, "launcher.cfg"), "[Cfg]\nBaseUrl=http://127.0.0.1:" + nPort + "/\nWarningline=1\n");
    }

    /** the server holds version 1.0.0.1 with these files, each 40 KB */
    void serve(String... files) throws Exception {
        write(new File(serverDir, "version.ini"), version(1));
        write(new File(serverDir, "update.lst"), String.join("\n", files) + "\n");
        for (String szFile : files) {
            // Each file holds 40 * 1024 = 40960 bytes of 'x': the length asserted after download
            // and the 40KB the mobile dialog shows.
            write(new File(serverDir, szFile), "x".repeat(40 * 1024));
        }
    }

    int chkUpdate() throws Exception {
        return onWorker(launcher::chkUpdate);
    }

    @Test
    public void updateOnWifiDownloadsTheFilesWithoutAsking() throws Exception {
        serve("paks/a.pak", "script/b.lua");
        assertEquals(launcher.SAT_LAUNCH_UPDATE_RESULT_SUCESS, chkUpdate());
        assertEquals(40 * 1024, new File(dataDir, "paks/a.pak").length());
        assertEquals(40 * 1024, new File(dataDir, "script/b.lua").length());
        assertTrue(new String(Files.readAllBytes(new File(dataDir, "version.ini").toPath())).contains("AppVersionBuild=1"));
        // After a download the version line ends with the measured speed in KB/s.
        assertTrue(((TextView) launcher.findViewById(R.id.versionTxt)).getText().toString().endsWith("KB/s"));
        assertEquals(null, dialog());
    }

    @Test
    public void sameVersionGoesOnWithoutDownloading() throws Exception {
        // Server and device both at version 0, so the listed file must not be fetched.
        write(new File(serverDir, "version.ini"), version(0));
        write(new File(serverDir, "update.lst"), "paks/a.pak\n");
        assertEquals(launcher.SAT_LAUNCH_UPDATE_RESULT_SUCESS, chkUpdate());
        assertFalse(new File(dataDir, "paks/a.pak").exists());
    }

    @Test
    public void mobileUpdateAboveTheWarningLineAsksAndQuitEndsTheLauncher() throws Exception {
        Phone.setNet("mobile");
        serve("paks/a.pak");
        // worker() hands back the running check instead of waiting for it, so the test can wait
        // for the dialog and press a button before reading the result.
        FutureTask<Integer> update = worker(launcher::chkUpdate);
        idleUntil(() -> dialog() != null);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("40KB"));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Pressing the negative button ends the launcher, and idleUntilExit gives its exit status
        // 0.
        assertEquals(0, idleUntilExit());
        assertEquals(launcher.SAT_LAUNCH_UPDATE_RESULT_FAILED, (int) update.get());
        assertFalse(new File(dataDir, "paks/a.pak").exists());
    }

    @Test
    public void anApkInTheUpdateMakesTheLauncherRelaunchItself() throws Exception {
        serve("game.apk");
        assertEquals(launcher.SAT_LAUNCH_UPDATE_RESULT_NEEDLAUNCH, chkUpdate());
        // The apk is not kept under its listed name; it is saved as reinstall.apk in the data
        // folder.
        assertEquals(40 * 1024, new File(dataDir, "reinstall.apk").length());
    }

    @Test
    public void anUnreachableServerFails() throws Exception {
        // With the server stopped first the request cannot connect; the @After stop then runs on
        // it a second time.
        server.stop(0);
        assertEquals(launcher.SAT_LAUNCH_UPDATE_RESULT_FAILED, chkUpdate());
    }
}
