/*
 * hosts the engine. a SurfaceView fills the window; its surface and size go to the native side on
 * every change, and its loss is reported as a null surface. accelerometer readings are forwarded
 * while requested, and each lifecycle callback is passed to SSDK after the framework's own.
 * onCreate makes this the activity that SUtility helpers act on. it may also resume the launcher's
 * logo from the state and elapsed time carried in the intent.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * the game's activity: the engine draws on its surface,and every lifecycle call goes on to SSDK.
 */
public class SNativeActivity extends Activity implements SurfaceHolder.Callback {

    private SurfaceView gameView;
    private SLogoScreen logo = null;
    /**
     * non-null exactly while a listener is registered; reqAccSensor uses it to avoid registering
     * twice or unregistering nothing.
     */
    private SensorEventListener accListener = null;

    //the engine,implemented natively
    static native void nativeSetSurface(Surface surface, int nWidth, int nHeight);

    static native void nativeAccelerometer(float x, float y, float z);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set before SSDK.onCreate so any SUtility helper it reaches acts on this activity.
        SUtility.gCurActivity = this;
        SUtility.bNativeEntered = true;
        Log.d("sog_debug", "SNativeActivity onCreate");
        gameView = new SurfaceView(this);
        gameView.getHolder().addCallback(this);
        setContentView(gameView);
        Intent intent = getIntent();
        // LogoShow 1 asks to continue the logo. LogoState and LogoTime give the state and the
        // milliseconds already spent, and with no onDone the logo just closes when done.
        if (intent != null && intent.getIntExtra("LogoShow", 0) == 1) {
            //go on with the launcher's logo
            logo = new SLogoScreen(this, intent.getIntExtra("LogoState", 0), intent.getLongExtra("LogoTime", 0L), true, null);
            logo.show();
        }
        SSDK.onCreate(savedInstanceState);
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * called after creation and on each size or format change, so the engine always has the
     * current size.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        nativeSetSurface(holder.getSurface(), width, height);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // a null surface and zero size tell the engine the surface is gone, so it stops using the
        // old one.
        nativeSetSurface(null, 0, 0);
    }

    /**
     * accelerometer readings go to the engine while on.
     */
    public void reqAccSensor(boolean bOn) {
        try {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // turning it on when already on, or off when already off, does nothing.
            if (bOn && accListener == null) {
                accListener = new SensorEventListener() {
                    public void onSensorChanged(SensorEvent event) {
                        nativeAccelerometer(event.values[0], event.values[1], event.values[2]);
                    }

                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }
                };
                // SENSOR_DELAY_GAME sets the rate; event values 0 to 2 are the x, y and z axes
                // passed to nativeAccelerometer.
                sensorManager.registerListener(accListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            } else if (!bOn && accListener != null) {
                sensorManager.unregisterListener(accListener);
                accListener = null;
            }
        } catch (Exception e) {
            // failures, Errors included, go to the stack trace and the app log and never reach the
            // caller.
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        } catch (Error e) {
            e.printStackTrace();
            SUtility.appendLog(e.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SSDK.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SSDK.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SSDK.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SSDK.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SSDK.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the logo dialog belongs to this activity, so it is closed here and its pending step
        // cancelled.
        if (logo != null) {
            logo.dismiss();
            logo = null;
        }
        // turns the sensor off so the listener stops calling into the engine once the activity is
        // gone.
        reqAccSensor(false);
        SSDK.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SSDK.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SSDK.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // only changes the manifest routes to the activity arrive here instead of a restart, and
        // each one is handed to SSDK.onConfigChged.
        SSDK.onConfigChged(newConfig);
    }
}
