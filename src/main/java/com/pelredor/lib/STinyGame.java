/*
 * puts a stretched loading picture behind a launcher's layout and shows the update tips in the
 * comment text. Prepare must be given an SLaunchActivity before Start, and Stop undoes what Start
 * did.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.tmgp.mqfs.R;

/**
 * the loading show while the launcher works: a picture filling the show layout,and the update tips in the comment text.
 */
public class STinyGame {

    private Activity activity;
    private RelativeLayout showLayout;
    private TextView commentView;
    private ImageView picture;

    public void Prepare(Activity activity, Window window, RelativeLayout showLayout, TextView commentView) {
        this.activity = activity;
        this.showLayout = showLayout;
        this.commentView = commentView;
    }

    public void Start() {
        picture = new ImageView(activity);
        picture.setImageResource(R.drawable.loading);
        picture.setScaleType(ImageView.ScaleType.FIT_XY);
        // index 0 puts the picture beneath the layout's other children, so they stay visible over
        // it.
        showLayout.addView(picture, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // the cast fails unless Prepare was given an SLaunchActivity; the tips are refreshed
        // before UpdateTips is read.
        SLaunchActivity launcher = (SLaunchActivity) activity;
        launcher.refreshUpdateTips();
        commentView.setText(launcher.UpdateTips);
    }

    public void Stop() {
        // after Prepare, a Stop with no Start before it, or a second Stop, only clears the text.
        if (picture != null) {
            showLayout.removeView(picture);
            picture = null;
        }
        commentView.setText("");
    }
}
