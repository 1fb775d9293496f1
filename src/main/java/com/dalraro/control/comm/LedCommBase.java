package com.dalraro.control.comm;

import android.content.Context;

import com.dalraro.control.define.CommState;

import java.util.List;

/** A link to the control card: the frames to send, the verified replies, and the last outcome. */
public abstract class LedCommBase {

    public List<byte[]> sendDataList;
    public List<byte[]> reciveDataList;
    public CommState State = CommState.Normal;

    public abstract void Send(Context context, boolean isCloseToast);
}
