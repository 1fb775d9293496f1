/*
 * Checks the two menu jobs that first download a config XML over HTTP. With a server from
 * Stub.config serving stubs/config, each job shows a NewProgressBar dialog, saves the file
 * unchanged under ShereDefine.strConfigPath and opens its own screen. With no server, the job
 * shows a toast and the menu stays on top.
 */
package com.example.zh_android.ui;

import static com.example.zh_android.ui.AppRunner.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.zh_android.R;
import com.example.zh_android.shere.ShereDefine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConfigDownloadTest {

    private final AppRunner phone = new AppRunner();

    @Test
    public void addFontAndCheckUpdateSaveTheConfigAndOpenTheirScreens() throws Exception {
        try (Stub server = Stub.config()) {
            // Only the download address matters here; it points at the local HTTP server that
            // Stub.config started.
            phone.point("127.0.0.1", 1, "http://127.0.0.1:" + server.port + "/ZH_WIFI_Config.xml");
            phone.start();
            File saved = new File(ShereDefine.strConfigPath + "ZH_WIFI_Config.xml");
            Object[][] jobs = {{R.string.add_font, AddFontActivity.class}, {R.string.chack_update, CheckAppUpdateActivity.class}};
            for (Object[] job : jobs) {
                // Deleting the saved copy before each job makes the byte comparison prove that
                // this job wrote it again.
                saved.delete();
                phone.tap(text((Integer) job[0]));
                assertTrue(ShadowDialog.getLatestDialog() instanceof NewProgressBar);
                // getClass equality requires the exact screen class, not a subclass.
                assertEquals(job[1], phone.top().getClass());
                assertArrayEquals(Files.readAllBytes(new File("stubs/config/ZH_WIFI_Config.xml").toPath()),
                        Files.readAllBytes(saved.toPath()));
            }
        }
    }

    @Test
    public void serverDownGivesTheToastAndOpensNothing() {
        // Nothing is expected to listen on port 1 of this machine, so the download fails at once.
        phone.point("127.0.0.1", 1, "http://127.0.0.1:1/ZH_WIFI_Config.xml");
        phone.start();
        phone.tap(text(R.string.add_font));
        assertEquals(text(R.string.network_is_not_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof MenuActivity);
    }
}
