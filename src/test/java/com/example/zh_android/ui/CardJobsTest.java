/*
 * Drives the app's menu through AppRunner against a card process started by Stub. Each test checks
 * what the card received, as the "cmd … len … data" lines it prints, and what the app showed, as
 * toasts and the activity left on top. Each test starts a card that reports model ZH-5W, version
 * 1.2.3 and password tag 0xAA, and the app is pointed at it while connected to a Wi-Fi named
 * ZH-W1. Tests that need another card close this one, start a new one and point the app at it
 * again before tapping. Files for the PC data and firmware jobs are written to external storage
 * before the tap that picks them.
 */
package com.example.zh_android.ui;

import static com.example.zh_android.ui.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalraro.control.LedPanel;
import com.dalraro.control.LedProject;
import com.dalraro.control.LedProtocol;
import com.dalraro.control.comm.LedControl;
import com.dalraro.control.define.LedCmdType;
import com.example.zh_android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

    /**
     * JUnit 4 builds a new instance of this class for each test, so phone and card never carry
     * over from one test to the next.
     */
    private final AppRunner phone = new AppRunner();
    private Stub card;

    @Before
    public void setUp() throws Exception {
        // The card must be running before point, because its port is only known once Stub has
        // picked one.
        card = Stub.card("ZH-5W", "1.2.3", "0xAA");
        // The third argument is a download address in ConfigDownloadTest; it is null here because
        // these tests talk only to the card.
        phone.point("127.0.0.1", card.port, null);
        // Without this Wi-Fi connection, card entries stop at an alert, as
        // cardEntryStopsWithoutWifi in MenuNavigationTest shows.
        AppRunner.connectWifi("ZH-W1");
        phone.start();
    }

    @After
    public void tearDown() {
        // Tests that replace the card reassign this field, so the card closed here is the last one
        // started.
        card.close();
    }

    @Test
    public void powerAndTimeCommandsReachTheCard() throws Exception {
        phone.tap(text(R.string.open));
        assertEquals("cmd 0x03 len 0 data", card.nextFrame());
        assertEquals(text(R.string.boot_up_successfully), ShadowToast.getTextOfLatestToast());

        phone.tap(text(R.string.close));
        assertEquals("cmd 0x04 len 0 data", card.nextFrame());
        assertEquals(text(R.string.shutdown_success), ShadowToast.getTextOfLatestToast());

        phone.tap(text(R.string.update_time));
        // The tokens are "cmd", the command, "len", the length and "data", followed by one hex
        // token per payload byte starting at index 5.
        String[] frame = card.nextFrame().split(" ");
        assertEquals("cmd 0x05 len 10", String.join(" ", Arrays.copyOf(frame, 4)));
        // Payload bytes 5 and 6 hold the year, low byte first; for 2024 (0x07E8), frame[10] is
        // "E8" and frame[11] is "07", giving 232 | 7<<8 = 2024.
        int year = Integer.parseInt(frame[10], 16) | Integer.parseInt(frame[11], 16) << 8;
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), year);
        // Calendar.MONTH counts from 0, so the month sent as payload byte 4 is one higher.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, Integer.parseInt(frame[9], 16));
        assertEquals(text(R.string.when_the_school_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiPasswordReadsTheDeviceInfoAndOpensThePasswordScreen() throws Exception {
        // LedControl is shared across tests, so resetting the tag makes the later 0xAA check prove
        // the value came from this card's reply.
        LedControl.getInstance().setPasswordTag(0);
        phone.tap(text(R.string.wifi_pwd));
        assertEquals("cmd 0x12 len 0 data", card.nextFrame());
        LedPanel panel = LedProject.getInstance().getPanel();
        assertEquals("ZH-5W", panel.LedModel);
        assertEquals("1.2.3", panel.LedVersion);
        assertEquals(0xAA, LedControl.getInstance().getPasswordTag());
        assertTrue(phone.top() instanceof ChangePasswordActivity);
    }

    @Test
    public void wifiPasswordWaitsForAReplyInPiecesAndGivesUpOnASilentCard() throws Exception {
        card.close();
        // This card sends each reply in two pieces 200 ms apart, so reaching the password screen
        // shows the app waits for the whole reply.
        card = Stub.card("ZH-5W", "1.2.3", "0xAA", "200");
        phone.point("127.0.0.1", card.port, null);
        phone.tap(text(R.string.wifi_pwd));
        assertTrue(phone.top() instanceof ChangePasswordActivity);

        // This loopback socket accepts connections but never answers, so the app must give up on
        // the silence and show its failure toast.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            phone.point("127.0.0.1", silent.getLocalPort(), null);
            phone.tap(text(R.string.wifi_pwd));
            assertEquals(text(R.string.looking_to_erroe), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void deviceInfoThroughTheLinkSetsTagScanFrequencyAndOnlyACardsSsid() throws Exception {
        // The card from setUp keeps running, but the app is pointed at this second card for the
        // whole test.
        try (Stub other = Stub.card("ZH-9X", "2.0.0", "0x55")) {
            phone.point("127.0.0.1", other.port, null);
            AppRunner.connectWifi("Home");
            String ssid = LedProject.getInstance().getPanel().getSsid();
            // getDeviceInfo is called directly on the top activity, and settle lets its work
            // finish before the shared panel is read.
            LedControl.getDeviceInfo(phone.top());
            phone.settle();
            assertEquals(0x55, LedControl.getInstance().getPasswordTag());
            assertEquals(16, LedProject.getInstance().getPanel().getScanfquency());
            // While connected to "Home", the stored SSID stays what it was before the read.
            assertEquals(ssid, LedProject.getInstance().getPanel().getSsid());

            AppRunner.connectWifi("ZH-W7");
            LedControl.getDeviceInfo(phone.top());
            phone.settle();
            // Android reports SSIDs wrapped in double quotes, and that is how the card's name is
            // stored.
            assertEquals("\"ZH-W7\"", LedProject.getInstance().getPanel().getSsid());
        }
    }

    @Test
    public void cardDownGivesTheFailureToastsAndOpensNothing() {
        // With the card process gone, connections fail, and both jobs must end in their failure
        // toasts.
        card.close();
        phone.tap(text(R.string.open));
        assertEquals(text(R.string.boot_up_erroe), ShadowToast.getTextOfLatestToast());

        phone.tap(text(R.string.wifi_pwd));
        assertEquals(text(R.string.looking_to_erroe), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof MenuActivity);
    }

    @Test
    public void verityCrcAcceptsOnlyAWellFormedReplyToTheSameCommand() throws Exception {
        byte[] on = LedProtocol.getInstance().GetSingleCmdDataList(LedCmdType.Ctrl_On);
        byte[] reply = new byte[14];
        // The Ctrl_On frame goes to the card over a raw socket, bypassing the app, and readNBytes
        // returns 14 only if the whole reply arrives.
        try (Socket socket = new Socket("127.0.0.1", card.port); InputStream in = socket.getInputStream()) {
            socket.getOutputStream().write(on);
            assertEquals(14, in.readNBytes(reply, 0, 14));
        }
        assertTrue(LedProtocol.VerityCRC(reply, on));
        // The same reply checked against the Ctrl_Off frame must fail, so VerityCRC ties a reply
        // to the command that was sent.
        assertFalse(LedProtocol.VerityCRC(reply, LedProtocol.getInstance().GetSingleCmdDataList(LedCmdType.Ctrl_Off)));
        assertFalse("own frame is no reply", LedProtocol.VerityCRC(on, on));
        // Flipping the low bit of any one of the last three reply bytes must make the check fail.
        for (int at : new int[] {11, 12, 13}) {
            byte[] broken = reply.clone();
            broken[at] ^= 0x01;
            assertFalse("byte " + at, LedProtocol.VerityCRC(broken, on));
        }
    }

    private static void store(String path, byte[] bytes) throws Exception {
        // mkdirs creates parent folders, so paths such as "firmware/b.zhcode" can be stored.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static byte[] pcData() throws Exception {
        // The file holds two complete frames back to back: Ctrl_Timing with payload 1, 2, 3 and
        // Ctrl_Off with 300 zero bytes. The card reports them as 0x05 and 0x04.
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frames.write(LedProtocol.getInstance().GetSingleCmdDataListWidthData(LedCmdType.Ctrl_Timing, new byte[] {1, 2, 3}));
        frames.write(LedProtocol.getInstance().GetSingleCmdDataListWidthData(LedCmdType.Ctrl_Off, new byte[300]));
        return frames.toByteArray();
    }

    /** Taps Send PC data and picks the file; the card sees two device info reads first. */
    private void sendPcData(String name) throws Exception {
        phone.tap(text(R.string.send_pcdata));
        assertEquals("cmd 0x12 len 0 data", card.nextFrame());
        assertEquals("cmd 0x12 len 0 data", card.nextFrame());
        assertTrue(phone.top() instanceof OpenFileActivity);
        phone.tap(name);
    }

    @Test
    public void pcDataReachesTheCardFrameByFrame() throws Exception {
        store("show.dat", pcData());
        sendPcData("show.dat");
        // Picking the file triggers a third device info read before the file's frames go out in
        // their stored order.
        assertEquals("cmd 0x12 len 0 data", card.nextFrame());
        assertEquals("cmd 0x05 len 3 data 01 02 03", card.nextFrame());
        assertTrue(card.nextFrame().startsWith("cmd 0x04 len 300 data 00"));
        assertEquals(text(R.string.send_computer_data_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pcDataForAnotherModelIsNotSent() throws Exception {
        store("show.dat", pcData());
        phone.tap(text(R.string.send_pcdata));
        // The panel is shared, so changing its model after the picker opens makes the app's model
        // check reject the file.
        LedProject.getInstance().getPanel().LedModel = "ZH-9X";
        phone.tap("show.dat");
        assertEquals(text(R.string.model_does_not_match), ShadowToast.getTextOfLatestToast());
        // Three 0x12 frames arrive: two before the picker opens and one after the pick.
        for (int i = 0; i < 3; i++) {
            assertEquals("cmd 0x12 len 0 data", card.nextFrame());
        }
        // nextFrame waits five seconds and returns null, which shows that no frame from the file
        // was sent.
        assertNull(card.nextFrame());
    }

    @Test
    public void unparsablePcDataFailsWithItsToast() throws Exception {
        byte[] cut = pcData();
        // Dropping the last byte cuts the 300-byte Ctrl_Off frame short, so the file no longer
        // splits into whole frames.
        store("cut.dat", Arrays.copyOf(cut, cut.length - 1));
        sendPcData("cut.dat");
        assertEquals(text(R.string.send_computer_data_erroe), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherPasswordTagLeadsToThePasswordScreen() throws Exception {
        card.close();
        // With tag 0x55 instead of the 0xAA the other tests use, sending PC data ends on the
        // password screen rather than the file picker.
        card = Stub.card("ZH-5W", "1.2.3", "0x55");
        phone.point("127.0.0.1", card.port, null);
        phone.tap(text(R.string.send_pcdata));
        assertTrue(phone.top() instanceof ChangePasswordActivity);
    }

    @Test
    public void firmwareFromTheListReachesTheCard() throws Exception {
        store("a.zhcode", new byte[1500]);
        phone.tap(text(R.string.update_hard));
        phone.tap("a.zhcode");
        // A 1500-byte firmware file is sent as 0x1A frames of at most 1024 bytes: 1024 first, then
        // 1500 - 1024 = 476.
        assertTrue(card.nextFrame().startsWith("cmd 0x1A len 1024 data"));
        assertTrue(card.nextFrame().startsWith("cmd 0x1A len 476 data"));
        assertEquals(text(R.string.to_upgrade_the_firmware_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareThroughBrowseReachesTheCard() throws Exception {
        store("firmware/b.zhcode", new byte[] {7, 8});
        phone.tap(text(R.string.update_hard));
        phone.tap(text(R.string.brows_zhcode));
        // Folders are listed with a trailing slash and are tapped to open them.
        phone.tap("firmware/");
        phone.tap("b.zhcode");
        // A 2-byte file fits in a single frame carrying 07 08.
        assertEquals("cmd 0x1A len 2 data 07 08", card.nextFrame());
        assertEquals(text(R.string.to_upgrade_the_firmware_successfully), ShadowToast.getTextOfLatestToast());
    }
}
