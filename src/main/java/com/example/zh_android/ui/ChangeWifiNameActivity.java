package com.example.zh_android.ui;

import android.app.Activity;

/** A screen the menu opens; its content is not part of this project yet. */
public class ChangeWifiNameActivity extends Activity {
}
