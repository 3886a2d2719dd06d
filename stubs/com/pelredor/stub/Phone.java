// Stand-in for the phone (not the app): starts the app on Robolectric the way a device does, shows on standard
// output what a user would see, and takes the engine's script calls, button presses, network changes,
// accelerometer readings, app launches and WeChat's returns from standard input. Run with
// `mvn -q compile exec:java` (see README).
package com.pelredor.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelredor.lib.SLaunchActivity;
import com.pelredor.lib.SNativeActivity;
import com.pelredor.lib.SSDK;
import com.pelredor.lib.SService;
import com.tencent.tmgp.mqfs.R;
import com.tencent.tmgp.mqfs.wxapi.WXEntryActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class Phone {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        try {
            //the app's own stack traces go to a file, not over what the user sees
            System.setErr(new PrintStream(new FileOutputStream("target/phone-stderr.log"), true));
        } catch (Exception e) {
            System.out.println("phone: " + e);
        }
        Result result = JUnitCore.runClasses(Session.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println("phone: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** a device that can run the game: OpenGL ES 2, memory, 8 GB free storage, an accelerometer, Wi-Fi, QQ and WeChat installed */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf(am).setDeviceConfigurationInfo(gl);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        mem.availMem = 2048L << 20;
        mem.totalMem = 4096L << 20;
        shadowOf(am).setMemoryInfo(mem);
        for (File dir : new File[] {app.getExternalFilesDir(null), app.getFilesDir()}) {
            ShadowStatFs.registerStats(dir, 4 << 20, 2 << 20, 2 << 20);
        }
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        setNet("wifi");
        for (String szPkg : new String[] {"com.tencent.mobileqq", "com.tencent.mm"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = szPkg;
            info.versionName = "8.0.0";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = szPkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** none, wifi or mobile */
    public static void setNet(String szKind) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        int nType = szKind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(cm).setActiveNetworkInfo(szKind.equals("none") ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, nType, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** the video view in view's tree, or null */
    public static VideoView findVideo(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = findVideo(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** the message box on screen, or null */
    public static AlertDialog showingAlert() {
        for (Dialog dlg : ShadowDialog.getShownDialogs()) {
            if (dlg.isShowing() && dlg instanceof AlertDialog) {
                return (AlertDialog) dlg;
            }
        }
        return null;
    }

    /** the intent a phone's launcher starts the app with */
    public static Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SLaunchActivity.class.getName());
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
        final Map<String, String> shown = new HashMap<String, String>();
        final Map<Object, Integer> seen = new IdentityHashMap<Object, Integer>();
        int nToasts = 0;
        boolean bGame = false;
        int nQuiet = 0;

        @Test
        public void run() throws Exception {
            prepareDevice();
            UpdateServer.start(new File(System.getProperty("phone.update", "stubs/update")), 18931);
            final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<String>();
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                        String szLine;
                        while ((szLine = in.readLine()) != null) {
                            input.add(szLine);
                        }
                    } catch (Exception e) {
                        // standard input is gone: as at its end
                    }
                    input.add("\0");
                }
            });
            reader.setDaemon(true);
            reader.start();
            start(launchIntent());
            boolean bEnd = false;
            while (!bEnd || nQuiet < 60) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(5);
                nQuiet = watch() ? 0 : nQuiet + 1;
                //the network may change at any time; the rest waits for the game, a dialog or a quiet screen, and for
                //what the last step set going to show
                String szNext = input.peek();
                boolean bReady = (nQuiet > 0 && (bGame || showingAlert() != null || current() == null)) || nQuiet > 100
                        || (szNext != null && szNext.startsWith("net "));
                if (!bEnd && bReady && !input.isEmpty()) {
                    String szLine = input.take();
                    if (szLine.equals("\0")) {
                        bEnd = true;
                    } else if (szLine.trim().length() > 0) {
                        System.out.println("> " + szLine);
                        command(szLine.trim());
                        nQuiet = 0;
                    }
                }
            }
        }

        void start(Intent intent) {
            String szClass = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                //a running activity comes to the front and gets the intent
                for (ActivityController<? extends Activity> c : controllers) {
                    if (!c.get().isFinishing() && c.get().getClass().getName().equals(szClass)) {
                        System.out.println("activity to front: " + szClass);
                        controllers.remove(c);
                        controllers.add(c);
                        c.newIntent(intent);
                        tasks();
                        return;
                    }
                }
            }
            System.out.println("activity started: " + (szClass.length() > 0 ? szClass : intent.getAction() + " " + intent.getData()));
            Class<? extends Activity> type = szClass.equals(SLaunchActivity.class.getName()) ? SLaunchActivity.class
                    : szClass.equals(SNativeActivity.class.getName()) ? SNativeActivity.class
                    : szClass.equals(WXEntryActivity.class.getName()) ? WXEntryActivity.class : null;
            // Intents for any other class are printed and dropped, whereas Android starts whatever
            // activity resolves the intent, or makes startActivity throw ActivityNotFoundException
            // when none does.
            if (type == null) {
                return;
            }
            // Starting an activity here never pauses or stops the one it covers, while Android
            // pauses and stops the activity beneath a new one.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).create();
            controllers.add(c);
            //an activity that finishes in onCreate goes no further, as on a device
            if (!c.get().isFinishing()) {
                c.start().postCreate(null).resume().visible();
                if (type == SLaunchActivity.class) {
                    // Only SLaunchActivity gets window focus here; on Android every activity whose
                    // window comes to the front gets onWindowFocusChanged(true).
                    c.windowFocusChanged(true);
                }
            }
            bGame |= type == SNativeActivity.class;
            tasks();
        }

        /** tells the app which of its activities run, as ActivityManager's running tasks: one task, first to last */
        void tasks() {
            List<Activity> running = new ArrayList<Activity>();
            for (ActivityController<? extends Activity> c : controllers) {
                if (!c.get().isFinishing()) {
                    running.add(c.get());
                }
            }
            List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
            if (!running.isEmpty()) {
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                task.id = running.get(0).getTaskId();
                task.baseActivity = running.get(0).getComponentName();
                task.topActivity = running.get(running.size() - 1).getComponentName();
                task.numActivities = task.numRunning = running.size();
                tasks.add(task);
            }
            Application app = RuntimeEnvironment.getApplication();
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
        }

        Activity current() {
            for (int i = controllers.size() - 1; i >= 0; i--) {
                Activity a = controllers.get(i).get();
                if (!a.isFinishing()) {
                    return a;
                }
            }
            return null;
        }

        boolean show(String szWhat, String szValue) {
            if (szValue.equals(shown.containsKey(szWhat) ? shown.get(szWhat) : "")) {
                return false;
            }
            shown.put(szWhat, szValue);
            System.out.println(szWhat + ": " + szValue);
            return true;
        }

        /** prints what changed on screen and does the device's part; true when something changed */
        boolean watch() {
            boolean bChanged = false;
            Application app = RuntimeEnvironment.getApplication();
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                start(started);
                bChanged = true;
            }
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("service started: " + started.getComponent().getClassName());
                // Each started intent builds a new SService whatever component it names, with
                // start id 1 every time, whereas Android starts the named service, keeps one
                // running instance and gives each start request its own id.
                Robolectric.buildService(SService.class, started).create().startCommand(0, 1);
                bChanged = true;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(controllers)) {
                if (c.get().isFinishing()) {
                    System.out.println("activity finished: " + c.get().getClass().getName());
                    controllers.remove(c);
                    c.close();
                    tasks();
                    bChanged = true;
                }
            }
            Activity a = current();
            if (a instanceof SLaunchActivity) {
                int[] ids = {R.id.mainTxt, R.id.commentTxt, R.id.versionTxt, R.id.smallprogress};
                String[] names = {"notice", "comment", "version", "small progress"};
                for (int i = 0; i < ids.length; i++) {
                    TextView view = a.findViewById(ids[i]);
                    bChanged |= show(names[i], view.isShown() ? view.getText().toString() : "");
                }
                ProgressBar bar = a.findViewById(R.id.process);
                int nBucket = bar.getProgress() == 100 ? 100 : bar.getProgress() / 10 * 10;
                bChanged |= bar.isShown() && show("progress", nBucket + "%");
            }
            for (Dialog dlg : ShadowDialog.getShownDialogs()) {
                if (!dlg.isShowing() || seen.containsKey(dlg)) {
                    continue;
                }
                VideoView video = findVideo(dlg.getWindow().getDecorView());
                if (dlg instanceof AlertDialog) {
                    seen.put(dlg, 0);
                    StringBuilder text = new StringBuilder("dialog: [" + shadowOf(dlg).getTitle() + "] " + shadowOf((AlertDialog) dlg).getMessage());
                    for (int nWhich : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                        Button button = ((AlertDialog) dlg).getButton(nWhich);
                        if (button != null && button.getVisibility() == View.VISIBLE) {
                            text.append(" (").append(button.getText()).append(")");
                        }
                    }
                    System.out.println(text);
                    bChanged = true;
                } else if (video == null) {
                    seen.put(dlg, 0);
                    System.out.println("screen: logo");
                    bChanged = true;
                } else if (shadowOf(video).getCurrentVideoState() == ShadowVideoView.START) {
                    //the clip plays for a second of the device's time, then ends
                    int nPlayed = seen.containsKey(video) ? seen.get(video) + 1 : 0;
                    seen.put(video, nPlayed);
                    if (nPlayed == 0) {
                        System.out.println("screen: video " + shadowOf(video).getVideoURIString());
                    } else if (nPlayed == 20) {
                        seen.put(dlg, 0);
                        // The listener is handed null, where Android passes the MediaPlayer that
                        // finished.
                        shadowOf(video).getOnCompletionListener().onCompletion(null);
                        System.out.println("screen: video ended");
                    }
                    bChanged = true;
                }
            }
            if (ShadowToast.shownToastCount() != nToasts) {
                nToasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                bChanged = true;
            }
            return bChanged;
        }

        void command(String szLine) throws Exception {
            Matcher call = Pattern.compile("SSDK\\.(\\w+)\\((.*)\\)\\s*;?").matcher(szLine);
            String[] words = szLine.split("\\s+");
            if (szLine.startsWith("net ")) {
                setNet(szLine.substring(4).trim());
            } else if (words[0].equals("tilt") && words.length == 4) {
                SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
                float[] values = {Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3])};
                Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // One event goes out per tilt command, while a real accelerometer keeps reporting
                // at the rate its listeners registered for.
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
            } else if (words[0].equals("launch") || words[0].equals("wechat")) {
                //the app's icon, QQ or the QQ hall opens the app; or WeChat returns to it
                Intent intent = words[0].equals("launch") ? launchIntent()
                        : new Intent().setClassName(RuntimeEnvironment.getApplication(), WXEntryActivity.class.getName());
                for (int i = 1; i < words.length; i++) {
                    int nIdx = words[i].indexOf('=');
                    if (nIdx > 0) {
                        intent.putExtra(words[i].substring(0, nIdx), words[i].substring(nIdx + 1));
                    }
                }
                start(intent);
            } else if (szLine.startsWith("press ")) {
                AlertDialog dlg = showingAlert();
                String szText = szLine.substring(6).trim();
                for (int nWhich : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = dlg == null ? null : dlg.getButton(nWhich);
                    if (button != null && button.getVisibility() == View.VISIBLE && button.getText().toString().equals(szText)) {
                        button.performClick();
                        return;
                    }
                }
                System.out.println("phone: no button '" + szText + "' on screen");
            } else if (call.matches()) {
                List<String> args = new ArrayList<String>();
                Matcher arg = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'").matcher(call.group(2));
                while (arg.find()) {
                    args.add(arg.group(1).replace("\\'", "'"));
                }
                for (Method method : SSDK.class.getMethods()) {
                    Class<?>[] types = method.getParameterTypes();
                    int nStrings = 0;
                    boolean bActivities = true;
                    for (Class<?> type : types) {
                        nStrings += type == String.class ? 1 : 0;
                        bActivities &= type == String.class || Activity.class.isAssignableFrom(type);
                    }
                    if (!method.getName().equals(call.group(1)) || !bActivities || nStrings != args.size()) {
                        continue;
                    }
                    Object[] values = new Object[types.length];
                    int nArg = 0;
                    for (int i = 0; i < types.length; i++) {
                        values[i] = types[i] == String.class ? args.get(nArg++) : current();
                    }
                    Object result = method.invoke(null, values);
                    if (result != null) {
                        System.out.println("= " + result);
                    }
                    return;
                }
                System.out.println("phone: SSDK has no " + call.group(1) + " taking " + args.size() + " string(s)");
            } else {
                System.out.println("phone: say SSDK.<method>('arg', ...), press <button text>, net none|wifi|mobile, tilt <x> <y> <z>,"
                        + " launch [name=value ...] or wechat [name=value ...]");
            }
        }
    }
}
