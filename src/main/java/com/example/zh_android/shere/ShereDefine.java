package com.example.zh_android.shere;

import android.os.Environment;

/** Where the app keeps its files. */
public class ShereDefine {
    // The folder, ending in "/", that the downloaded config XML is saved in.
    public static String strConfigPath = Environment.getExternalStorageDirectory().getPath() + "/ZH_Android/config/";
}
