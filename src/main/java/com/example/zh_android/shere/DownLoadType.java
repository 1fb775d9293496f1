package com.example.zh_android.shere;

/** What the downloaded config is wanted for. */
public enum DownLoadType {
    Font, App
}
