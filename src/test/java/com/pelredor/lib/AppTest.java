/*
 * JUnit base class run under Robolectric: before each test it arms ExitGuard, puts the static
 * state of SUtility, SLaunchActivity and the ShadowSUtility stub back, and prepares the phone, and
 * after each test it disarms the guard. Its helpers let a test start app work on a worker thread
 * while the test thread drives the main looper. The app's posted UI work, dialogs included, runs
 * only while the looper is idled. The remaining helpers build a launcher, find the alert on screen
 * and write the files the app reads.
 */
package com.pelredor.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.pelredor.stub.Phone;
import com.pelredor.stub.ShadowSUtility;
import com.pelredor.test.ExitGuard;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * the tests' common ground: a phone that can run the game (Phone.prepareDevice), the app's static state reset,
 * and the main looper run while the launcher's worker thread works. System.exit throws ExitGuard.Exit.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetApp() {
        // armed first, so a System.exit reached during the setup below already throws
        // ExitGuard.Exit instead of ending the JVM.
        ExitGuard.arm();
        // these are statics, so each is set back here to keep one test's launch, scripts or
        // preInit from carrying into the next.
        SUtility.gCurActivity = null;
        SUtility.bNativeEntered = false;
        SUtility.SAT_DEFAULT_ABI = "armeabi-v7a";
        SLaunchActivity.updating = false;
        ShadowSUtility.scripts.clear();
        ShadowSUtility.preInit = null;
        Phone.prepareDevice();
    }

    @After
    public void disarm() {
        ExitGuard.bArmed = false;
    }

    /** runs the main looper in 50 ms steps until the condition holds; fails after some 2000 steps */
    static void idleUntil(Callable<Boolean> cond) throws Exception {
        // each step moves the looper's clock 50 ms and sleeps 5 ms of real time so a worker thread
        // can move on; still false after step 2000 means 2001 steps, about 100 s of looper time,
        // and the test fails.
        for (int nStep = 0; !cond.call(); nStep++) {
            if (nStep > 2000) {
                fail("the app never got there");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** runs the main looper until the app calls System.exit; the status it gave */
    static int idleUntilExit() throws Exception {
        try {
            // the condition never holds, so this loop ends only when the app's System.exit throws
            // ExitGuard.Exit, whose status is returned, or when idleUntil fails.
            idleUntil(() -> false);
        } catch (ExitGuard.Exit exit) {
            return exit.nStatus;
        }
        return -1;
    }

    /** starts work on a worker thread, as the launcher does */
    static <T> FutureTask<T> worker(Callable<T> work) {
        FutureTask<T> task = new FutureTask<T>(work);
        new Thread(task).start();
        return task;
    }

    /** runs work on a worker thread while the main looper runs, until it ends */
    static <T> T onWorker(Callable<T> work) throws Exception {
        FutureTask<T> task = worker(work);
        // once isDone holds, get returns at once, and it rethrows an exception from the work
        // wrapped in ExecutionException.
        idleUntil(task::isDone);
        return task.get();
    }

    /** the launcher, created and resumed, before it gets window focus (so no launch runs) */
    static SLaunchActivity launcher() {
        // setup runs create, start, postCreate, resume and visible; the window focus that
        // LaunchTest.focusedLauncher adds is left out here.
        return Robolectric.buildActivity(SLaunchActivity.class, Phone.launchIntent()).setup().get();
    }

    /** the message box on screen, or null */
    static AlertDialog dialog() {
        return Phone.showingAlert();
    }

    static void write(File file, String szText) throws Exception {
        // mkdirs lets a test write into folders the app has not made yet, such as users/save.dat
        // under the data path.
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(szText);
        writer.close();
    }

    static String version(int nBuild) {
        // a version.ini text for version 1.0.0 with the given build; version(5), for instance,
        // ends in AppVersionBuild=5.
        return "[Version]\nAppVersionMajor=1\nAppVersionMinor=0\nAppVersionRevision=0\nAppVersionBuild=" + nBuild + "\n";
    }
}
