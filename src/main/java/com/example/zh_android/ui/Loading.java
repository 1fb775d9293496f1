/*
 * Keeps one busy dialog per context in a static map, built on first request. Show and hide are
 * posted to a main-looper handler, so the dialog is only touched on the UI thread whoever calls
 * them. getLoading drops entries for destroyed activities before each lookup.
 */
package com.example.zh_android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen's busy view: a small dialog with a spinner and the progress text in tv. One per
 * context; showLoading and hideLoading may be called from any thread.
 */
public class Loading {

    private static final Map<Context, Loading> loadings = new HashMap<Context, Loading>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final Dialog dialog;
    public TextView tv;

    public static synchronized Loading getLoading(Context context) {
        // Removing destroyed activities here stops the map from keeping them, and their dialogs,
        // alive after their screens are gone.
        loadings.keySet().removeIf(c -> c instanceof Activity && ((Activity) c).isDestroyed());
        Loading loading = loadings.get(context);
        if (loading == null) {
            loading = new Loading(context);
            loadings.put(context, loading);
        }
        return loading;
    }

    private Loading(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(32, 32, 32, 32);
        tv = new TextView(context);
        tv.setPadding(32, 0, 0, 0);
        layout.addView(new ProgressBar(context));
        layout.addView(tv);
        dialog.setContentView(layout);
    }

    public void showLoading() {
        handler.post(() -> {
            // A finishing activity's window should not take a new dialog, so show is skipped then;
            // a context that is not an activity always shows.
            if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                dialog.show();
            }
        });
    }

    public void hideLoading() {
        handler.post(dialog::dismiss);
    }
}
