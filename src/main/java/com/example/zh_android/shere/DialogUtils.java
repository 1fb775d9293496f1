package com.example.zh_android.shere;

import android.app.Activity;
import android.app.AlertDialog;

import com.example.zh_android.R;
import com.example.zh_android.Wifi.WifiConnectionCheck;

public class DialogUtils {

    /** True when the phone is on Wi-Fi; otherwise shows that it is not and returns false. */
    public static boolean zhCardIsConnected(Activity activity) {
        if (WifiConnectionCheck.getConnectWifiState() == 1) {
            return true;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.wifi_not_connected)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return false;
    }
}
