/*
 * Builds a vertical dialog of title, hidden spinner and message in code. Callers set both texts
 * with setNewProgressBarInfo and call runStart to reveal the spinner.
 */
package com.example.zh_android.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A dialog with a title and a message, whose spinner turns once it is started. */
public class NewProgressBar extends Dialog {

    private final TextView title;
    private final TextView message;
    private final ProgressBar bar;

    public NewProgressBar(Context context, int theme) {
        // The theme goes straight to Dialog, so 0 gives the default dialog theme.
        super(context, theme);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        title = new TextView(context);
        bar = new ProgressBar(context);
        // GONE rather than INVISIBLE, so the spinner takes no space until runStart shows it.
        bar.setVisibility(View.GONE);
        message = new TextView(context);
        layout.addView(title);
        layout.addView(bar);
        layout.addView(message);
        setContentView(layout);
    }

    public void setNewProgressBarInfo(String title, String msg) {
        this.title.setText(title);
        message.setText(msg);
    }

    public void runStart() {
        bar.setVisibility(View.VISIBLE);
    }
}
