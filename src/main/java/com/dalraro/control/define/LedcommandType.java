package com.dalraro.control.define;

/** Fixed bytes of the control card's frames (see LedProtocol). */
public class LedcommandType {
    public static final byte protocolSendlHead = (byte) 0x78;
    public static final byte protocolReplyHead = (byte) 0x79;
    public static final byte protocolVersion = 0x01;
    public static final byte protocolTail = (byte) 0xA5;
}
