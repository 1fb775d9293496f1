package com.example.zh_android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalraro.control.LedProject;
import com.dalraro.control.LedProtocol;
import com.dalraro.control.define.LedCmdType;
import com.example.zh_android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    private final AppRunner phone = new AppRunner();
    private Stub card;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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

    private static void store(String path, byte[] bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static byte[] pcData() throws Exception {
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
        assertEquals("cmd 0x12 len 0 data", card.nextFrame());
        assertEquals("cmd 0x05 len 3 data 01 02 03", card.nextFrame());
        assertTrue(card.nextFrame().startsWith("cmd 0x04 len 300 data 00"));
        assertEquals(text(R.string.send_computer_data_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pcDataForAnotherModelIsNotSent() throws Exception {
        store("show.dat", pcData());
        phone.tap(text(R.string.send_pcdata));
        LedProject.getInstance().getPanel().LedModel = "ZH-9X";
        phone.tap("show.dat");
        assertEquals(text(R.string.model_does_not_match), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) {
            assertEquals("cmd 0x12 len 0 data", card.nextFrame());
        }
        assertNull(card.nextFrame());
    }

    @Test
    public void unparsablePcDataFailsWithItsToast() throws Exception {
        byte[] cut = pcData();
        store("cut.dat", java.util.Arrays.copyOf(cut, cut.length - 1));
        sendPcData("cut.dat");
        assertEquals(text(R.string.send_computer_data_erroe), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherPasswordTagLeadsToThePasswordScreen() throws Exception {
        card.close();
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
        assertTrue(card.nextFrame().startsWith("cmd 0x1A len 1024 data"));
        assertTrue(card.nextFrame().startsWith("cmd 0x1A len 476 data"));
        assertEquals(text(R.string.to_upgrade_the_firmware_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareThroughBrowseReachesTheCard() throws Exception {
        store("firmware/b.zhcode", new byte[] {7, 8});
        phone.tap(text(R.string.update_hard));
        phone.tap(text(R.string.brows_zhcode));
        phone.tap("firmware/");
        phone.tap("b.zhcode");
        assertEquals("cmd 0x1A len 2 data 07 08", card.nextFrame());
        assertEquals(text(R.string.to_upgrade_the_firmware_successfully), ShadowToast.getTextOfLatestToast());
    }
}
