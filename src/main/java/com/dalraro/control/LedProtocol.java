package com.dalraro.control;

import com.dalraro.control.comm.LedControl;
import com.dalraro.control.define.LedCmdType;
import com.dalraro.control.define.LedcommandType;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds and checks the control card's frames.
 *
 * A frame: [0] head (protocolSendlHead from the phone, protocolReplyHead from the card),
 * [1] protocolVersion, [2] 1, [3] 0, [4] the command, [5..10] header holding the data length in
 * [5] (low) and [6] (high), the data from [11], then the CRC-16 of all before it (low byte first)
 * and the tail 0xA5. The card answers each frame with a frame of the same command.
 *
 * A PC-data file holds finished frames back to back, as the PC software wrote them; each one's
 * length follows from its header. A .zhcode file is the bare firmware image: it is sent in
 * FIRMWARE_BLOCK-byte pieces, in order, one Update_Hard frame each.
 */
public class LedProtocol {

    private static final int FRAME_OVERHEAD = 14;
    private static final int FIRMWARE_BLOCK = 1024;
    private static LedProtocol instance;
    private LedPanel panel;

    public static synchronized LedProtocol getInstance() {
        if (instance == null) {
            instance = new LedProtocol();
        }
        return instance;
    }

    public void ChangePanel(LedPanel panel) {
        this.panel = panel;
    }

    public byte[] GetSingleCmdDataList(LedCmdType cmd) {
        return GetSingleCmdDataListWidthData(cmd, new byte[0]);
    }

    public byte[] GetSingleCmdDataListWidthData(LedCmdType cmd, byte[] data) {
        byte[] frame = new byte[FRAME_OVERHEAD + data.length];
        frame[0] = LedcommandType.protocolSendlHead;
        frame[1] = LedcommandType.protocolVersion;
        frame[2] = 1;
        frame[3] = 0;
        frame[4] = cmd.getCode();
        frame[5] = (byte) (data.length & 0xff);
        frame[6] = (byte) ((data.length >> 8) & 0xff);
        System.arraycopy(data, 0, frame, 11, data.length);
        int crc = LedControl.calcCrc16(frame);
        frame[frame.length - 3] = (byte) (crc & 0xff);
        frame[frame.length - 2] = (byte) ((crc >> 8) & 0xff);
        frame[frame.length - 1] = LedcommandType.protocolTail;
        return frame;
    }

    /** True when reply is a well-formed card reply (head, CRC, tail) to the command sent. */
    public static boolean VerityCRC(byte[] reply, byte[] sent) {
        if (reply.length < FRAME_OVERHEAD || sent.length < FRAME_OVERHEAD) {
            return false;
        }
        int crc = LedControl.calcCrc16(reply);
        return reply[0] == LedcommandType.protocolReplyHead
                && reply[4] == sent[4]
                && reply[reply.length - 3] == (byte) (crc & 0xff)
                && reply[reply.length - 2] == (byte) ((crc >> 8) & 0xff)
                && reply[reply.length - 1] == LedcommandType.protocolTail;
    }

    /** The frames of a PC-data file, in order. */
    public static List<byte[]> readSendDataFromSD(String path) throws IOException {
        byte[] bytes = readFile(path);
        List<byte[]> frames = new ArrayList<byte[]>();
        int pos = 0;
        while (pos < bytes.length) {
            if (bytes.length - pos < FRAME_OVERHEAD || bytes[pos] != LedcommandType.protocolSendlHead) {
                throw new IOException("no frame at byte " + pos + " of " + path);
            }
            int end = pos + FRAME_OVERHEAD + ((bytes[pos + 5] & 0xff) | (bytes[pos + 6] & 0xff) << 8);
            if (end > bytes.length || bytes[end - 1] != LedcommandType.protocolTail) {
                throw new IOException("broken frame at byte " + pos + " of " + path);
            }
            frames.add(Arrays.copyOfRange(bytes, pos, end));
            pos = end;
        }
        if (frames.isEmpty()) {
            throw new IOException("no frames in " + path);
        }
        return frames;
    }

    /** The firmware frames of a .zhcode file, in order. */
    public static List<byte[]> packgeZhcode(String path) throws IOException {
        byte[] image = readFile(path);
        List<byte[]> frames = new ArrayList<byte[]>();
        for (int pos = 0; pos < image.length; pos += FIRMWARE_BLOCK) {
            byte[] block = Arrays.copyOfRange(image, pos, Math.min(image.length, pos + FIRMWARE_BLOCK));
            frames.add(getInstance().GetSingleCmdDataListWidthData(LedCmdType.Update_Hard, block));
        }
        return frames;
    }

    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return bytes;
    }
}
