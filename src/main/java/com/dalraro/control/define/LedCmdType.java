package com.dalraro.control.define;

/** The control card's commands, each with the code that goes in byte [4] of its frame. */
public enum LedCmdType {
    Ctrl_On(0x03),
    Ctrl_Off(0x04),
    Ctrl_Timing(0x05),
    Read_Version(0x12),
    Update_Hard(0x1A);

    private final byte code;

    LedCmdType(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }
}
