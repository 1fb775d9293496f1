package com.dalraro.control;

/** What the app knows of one LED screen and its control card. */
public class LedPanel {

    public String LedModel;
    public String LedVersion;
    private byte scanfquency;
    private String ssid;

    public byte getScanfquency() {
        return scanfquency;
    }

    public void setScanfquency(byte scanfquency) {
        this.scanfquency = scanfquency;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
