package com.example.zh_android.thread;

import com.dalraro.control.comm.LedCommWifi;

/** Told when a link's send has ended, whatever its outcome. */
public interface IsLoadSendListener {
    void loadComplete(LedCommWifi commService);
}
