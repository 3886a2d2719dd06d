/*
 * shows a VideoView in a full-screen Dialog that can't be cancelled, and when playback ends, fails
 * or (if skippable) is tapped, it stops the video, dismisses the dialog and runs at most one of
 * the two callbacks. bShowing is the gate the methods share: show sets it and close clears it, so
 * close acts only the first time it is reached. A completion after a tap, or a tap after an error,
 * therefore runs nothing more. suspend and resume do nothing before show or after close, and show
 * must come before any of them.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

/**
 * plays a video full screen; at its end,or on a tap when skippable,it closes and runs onDone;
 * when the video can not be played it closes and runs onFail.
 */
public class SVedioScreen {

    private final Activity activity;
    private final Runnable onDone;
    private final Runnable onFail;
    private final String szUri;
    private final boolean bSkippable;
    private Dialog dlg = null;
    private VideoView video = null;
    private volatile boolean bShowing = false;

    public SVedioScreen(Activity activity, Runnable onDone, String szUri, boolean bSkippable, Runnable onFail) {
        this.activity = activity;
        this.onDone = onDone;
        this.szUri = szUri;
        this.bSkippable = bSkippable;
        this.onFail = onFail;
    }

    public void show() {
        video = new VideoView(activity);
        // the listeners go on before the URI is set and start is called, so the first completion
        // or error of this playback reaches close.
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                close(onDone);
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                close(onFail);
                // returning true marks the error as handled, so MediaPlayer does not follow it
                // with a completion call and onDone can't run after onFail.
                return true;
            }
        });
        if (bSkippable) {
            video.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        close(onDone);
                    }
                    // consuming every event, ACTION_DOWN included, is what keeps the rest of the
                    // gesture coming to this listener; only the up closes, so one tap closes once.
                    return true;
                }
            });
        }
        dlg = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // without this the back key would dismiss the dialog without stopping playback or running
        // either callback.
        dlg.setCancelable(false);
        dlg.setContentView(video);
        dlg.show();
        // set before setVideoURI and start so that any completion or error they lead to gets past
        // close's check instead of being dropped.
        bShowing = true;
        video.setVideoURI(Uri.parse(szUri));
        video.start();
    }

    void close(Runnable then) {
        if (!bShowing) {
            return;
        }
        // cleared before anything else so that a second listener firing, or a callback that calls
        // close again, returns at the check above.
        bShowing = false;
        video.stopPlayback();
        dlg.dismiss();
        if (then != null) {
            then.run();
        }
    }

    public boolean isShowing() {
        return bShowing;
    }

    public void suspend() {
        if (bShowing) {
            video.pause();
        }
    }

    public void resume() {
        if (bShowing) {
            video.start();
        }
    }
}
