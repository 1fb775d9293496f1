package com.example.zh_android.shere;

/** The result of a background job. */
public class ShereState {
    public static final int SUCCESS = 1;
    public static final int ERROR = 0;
}
