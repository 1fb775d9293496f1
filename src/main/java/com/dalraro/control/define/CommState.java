package com.dalraro.control.define;

/** The outcome of a link's last send. */
public enum CommState {
    Normal, Error
}
