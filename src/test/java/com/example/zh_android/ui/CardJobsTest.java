package com.example.zh_android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

    private final AppRunner phone = new AppRunner();
    private Stub card;

    @Before
    public void setUp() throws Exception {
        card = Stub.card("ZH-5W", "1.2.3", "0xAA");
        phone.point("127.0.0.1", card.port, null);
        AppRunner.connectWifi("ZH-W1");
        phone.start();
    }

    @After
    public void tearDown() {
        card.close();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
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
        String[] frame = card.nextFrame().split(" ");
        assertEquals("cmd 0x05 len 10", String.join(" ", Arrays.copyOf(frame, 4)));
        int year = Integer.parseInt(frame[10], 16) | Integer.parseInt(frame[11], 16) << 8;
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), year);
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, Integer.parseInt(frame[9], 16));
        assertEquals(text(R.string.when_the_school_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiPasswordReadsTheDeviceInfoAndOpensThePasswordScreen() throws Exception {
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
    public void deviceInfoThroughTheLinkSetsTagScanFrequencyAndOnlyACardsSsid() throws Exception {
        try (Stub other = Stub.card("ZH-9X", "2.0.0", "0x55")) {
            phone.point("127.0.0.1", other.port, null);
            AppRunner.connectWifi("Home");
            String ssid = LedProject.getInstance().getPanel().getSsid();
            LedControl.getDeviceInfo(phone.top());
            phone.settle();
            assertEquals(0x55, LedControl.getInstance().getPasswordTag());
            assertEquals(16, LedProject.getInstance().getPanel().getScanfquency());
            assertEquals(ssid, LedProject.getInstance().getPanel().getSsid());

            AppRunner.connectWifi("ZH-W7");
            LedControl.getDeviceInfo(phone.top());
            phone.settle();
            assertEquals("\"ZH-W7\"", LedProject.getInstance().getPanel().getSsid());
        }
    }

    @Test
    public void cardDownGivesTheFailureToastsAndOpensNothing() {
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
        try (Socket socket = new Socket("127.0.0.1", card.port); InputStream in = socket.getInputStream()) {
            socket.getOutputStream().write(on);
            assertEquals(14, in.readNBytes(reply, 0, 14));
        }
        assertTrue(LedProtocol.VerityCRC(reply, on));
        assertFalse(LedProtocol.VerityCRC(reply, LedProtocol.getInstance().GetSingleCmdDataList(LedCmdType.Ctrl_Off)));
        assertFalse("own frame is no reply", LedProtocol.VerityCRC(on, on));
        for (int at : new int[] {11, 12, 13}) {
            byte[] broken = reply.clone();
            broken[at] ^= 0x01;
            assertFalse("byte " + at, LedProtocol.VerityCRC(broken, on));
        }
    }
}
