package com.dalraro.control.comm;

import android.app.Activity;

import com.dalraro.control.LedProtocol;
import com.dalraro.control.define.LedCmdType;

import java.util.ArrayList;

/** The card's state the app keeps, and the card's checksum. */
public class LedControl {

    private static LedControl instance;
    // The password tag of the card's last device info.
    private volatile int passwordTag;

    public static synchronized LedControl getInstance() {
        if (instance == null) {
            instance = new LedControl();
        }
        return instance;
    }

    public int getPasswordTag() {
        return passwordTag;
    }

    public void setPasswordTag(int passwordTag) {
        this.passwordTag = passwordTag;
    }

    /** CRC-16 (Modbus) of all of the frame but its last three bytes. */
    public static int calcCrc16(byte[] frame) {
        int crc = 0xFFFF;
        for (int i = 0; i < frame.length - 3; i++) {
            crc ^= frame[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** Reads the device info; the reply refreshes the panel and the password tag. */
    public static void getDeviceInfo(Activity activity) {
        LedCommWifi commWifi = new LedCommWifi(activity);
        commWifi.setSendType(0x11);
        commWifi.sendDataList = new ArrayList<byte[]>();
        commWifi.reciveDataList = new ArrayList<byte[]>();
        commWifi.sendDataList.add(LedProtocol.getInstance().GetSingleCmdDataList(LedCmdType.Read_Version));
        commWifi.Send(activity, true);
    }
}
