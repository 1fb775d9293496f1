/*
 * Reports whether the phone has a connected Wi-Fi network by asking the connectivity service
 * through the running main screen's application context.
 */
package com.example.zh_android.Wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.zh_android.ui.MainActivity;

public class WifiConnectionCheck {

    /** 1 when the phone is connected to a Wi-Fi network, else 0. */
    public static int getConnectWifiState() {
        MainActivity main = MainActivity.getInstance();
        // Before MainActivity's onCreate or after its onDestroy there is no context to ask, so the
        // phone counts as not connected.
        if (main == null) {
            return 0;
        }
        ConnectivityManager manager = (ConnectivityManager) main.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected() ? 1 : 0;
    }
}
