/*
 * holds one pending answer for a message box. showComMessage clears the shared result and returns
 * a builder whose OK button, and optional cancel button, call select. select stores the choice and
 * wakes every thread blocked in waitSel. selresult and selLock are static, so only one message can
 * be awaited at a time, and a new showComMessage wipes an answer not yet read. the caller shows
 * the builder itself and must call showComMessage before waitSel, or the wait sees the previous
 * answer and returns at once.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * the launcher's message box: built on the worker thread, shown on the UI thread,
 * and the worker waits in waitSel() until the user presses a button.
 */
public class SComMessage {

    public static final int SAT_COMMSG_SEL_NONE = 0;
    public static final int SAT_COMMSG_SEL_OK = 1;
    public static final int SAT_COMMSG_SEL_CANCEL = 2;

    /**
     * volatile so another thread can read the answer without the lock; writes happen under selLock
     * so they pair with the notifyAll in select.
     */
    public static volatile int selresult = SAT_COMMSG_SEL_NONE;

    private static final Object selLock = new Object();

    /**
     * null when the activity is already finishing or destroyed, so a caller can skip showing a
     * dialog on it.
     */
    public static Context getShowableContex(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    public static AlertDialog.Builder showComMessage(Activity activity, int nOkId, int nCancelId, int nTitleId, String szMsg, boolean bCancelable) {
        synchronized (selLock) {
            selresult = SAT_COMMSG_SEL_NONE;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(nTitleId);
        builder.setMessage(szMsg);
        builder.setCancelable(bCancelable);
        builder.setPositiveButton(nOkId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                select(SAT_COMMSG_SEL_OK);
            }
        });
        // an id of 0 leaves the box with only the OK button.
        if (nCancelId != 0) {
            builder.setNegativeButton(nCancelId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    select(SAT_COMMSG_SEL_CANCEL);
                }
            });
        }
        return builder;
    }

    /**
     * waitSel rechecks selresult in a loop, so waking every waiter with notifyAll does no harm.
     */
    static void select(int nResult) {
        synchronized (selLock) {
            selresult = nResult;
            selLock.notifyAll();
        }
    }

    /**
     * blocks the calling (worker) thread until a button of the last message was pressed.
     */
    public static void waitSel() {
        synchronized (selLock) {
            // a loop rather than a single wait, so a spurious wakeup cannot end the wait early; on
            // interrupt it returns with selresult possibly still SAT_COMMSG_SEL_NONE.
            while (selresult == SAT_COMMSG_SEL_NONE) {
                try {
                    selLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
