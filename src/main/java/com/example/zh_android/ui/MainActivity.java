/*
 * Main screen that stores itself in a static field while alive, so code without a context, such as
 * the Wi-Fi check, can reach it. It opens the menu for a result and finishes when the menu returns
 * the exit code.
 */
package com.example.zh_android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.example.zh_android.R;

/** The start screen; its menu button opens the menu, whose Exit ends the app. */
public class MainActivity extends Activity {

    private static final int REQUEST_MENU = 1;
    /**
     * Any result code from the menu other than this one leaves the main screen open.
     */
    private static final int RESULT_EXIT = 66;
    private static MainActivity instance;

    /** The running main screen, or null once it is destroyed. */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_menu).setOnClickListener(view ->
                startActivityForResult(new Intent(this, MenuActivity.class), REQUEST_MENU));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MENU && resultCode == RESULT_EXIT) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only if it still points here, so a newer instance created before
        // this one is destroyed is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
