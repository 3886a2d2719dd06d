/*
 * a started service that only logs its start: binding returns null so it cannot be bound, and
 * START_NOT_STICKY keeps the system from recreating it after it is killed.
 */
package com.pelredor.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * the game's background service,restarted by the launcher at each launch.
 */
public class SService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("sog_debug", "SService started");
        return START_NOT_STICKY;
    }
}
