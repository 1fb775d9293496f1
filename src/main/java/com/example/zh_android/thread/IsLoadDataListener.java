package com.example.zh_android.thread;

/** Told the outcome (a ShereState) of a send of the given type. */
public interface IsLoadDataListener {
    void loadComplete(int type, int state);
}
