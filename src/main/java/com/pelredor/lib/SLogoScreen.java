/*
 * shows the logo in a dialog that fills the window and works out its state from the time since a
 * start point, not by counting ticks: state = elapsed / SAT_LOGO_STATE_TIME, capped at
 * SAT_LOGO_STATE_DONE. step reschedules itself on the main looper until done, then runs onDone and
 * dismisses. show must come first; dismiss cancels any pending step and may be called at any time.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.tencent.tmgp.mqfs.R;

/**
 * the logo over the activity: state 0 (fade in),1 (shown),then 2 (done),each state lasting SAT_LOGO_STATE_TIME.
 * it goes on from the state and the time it is handed,so the game activity can continue the launcher's logo.
 */
public class SLogoScreen {

    public static final int SAT_LOGO_STATE_DONE = 2;
    public static final long SAT_LOGO_STATE_TIME = 1000;

    public volatile int curState;
    public long startTime;

    private final Activity activity;
    private final boolean bFullScreen;
    private final Runnable onDone;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Dialog dlg = null;
    private volatile boolean bShowing = false;

    private final Runnable stepper = new Runnable() {
        public void run() {
            step();
        }
    };

    public SLogoScreen(Activity activity, int nState, long nElapsedMs, boolean bFullScreen, Runnable onDone) {
        this.activity = activity;
        this.curState = nState;
        this.bFullScreen = bFullScreen;
        this.onDone = onDone;
        // moving the start back by the elapsed time lets a new screen resume where another left
        // off, e.g. 1500 ms elapsed puts it in state 1 with 500 ms left.
        this.startTime = System.currentTimeMillis() - nElapsedMs;
    }

    public void show() {
        // a second show while showing would open another dialog; the flag stops that.
        if (bShowing) {
            return;
        }
        ImageView view = new ImageView(activity);
        view.setImageResource(R.drawable.logo);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        dlg = new Dialog(activity, bFullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
        dlg.setCancelable(false);
        dlg.setContentView(view);
        dlg.show();
        bShowing = true;
        step();
    }

    void step() {
        // recomputed from the clock each time, so a late callback jumps straight to the right
        // state instead of falling behind.
        curState = (int) Math.min(SAT_LOGO_STATE_DONE, (System.currentTimeMillis() - startTime) / SAT_LOGO_STATE_TIME);
        if (curState < SAT_LOGO_STATE_DONE) {
            // delay to the next state boundary: with startTime 1500 ms ago and state 1, startTime
            // + 2000 - now gives 500 ms.
            handler.postDelayed(stepper, startTime + (curState + 1) * SAT_LOGO_STATE_TIME - System.currentTimeMillis());
            return;
        }
        //what follows the logo starts before the logo goes,so that something is always showing
        if (onDone != null) {
            onDone.run();
        }
        dismiss();
    }

    public void dismiss() {
        // removing the pending stepper keeps a step that is already scheduled from running onDone
        // after dismissal.
        handler.removeCallbacks(stepper);
        if (dlg != null) {
            dlg.dismiss();
            dlg = null;
        }
        bShowing = false;
    }

    public boolean isShowing() {
        return bShowing;
    }
}
