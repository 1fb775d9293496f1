/*
 * Shows the settings menu for a connected LED control card and turns each entry into either a new
 * screen or a command sent over Wi-Fi through LedCommWifi. Commands are built by the LedProtocol
 * singleton after its panel is set from LedProject, then handed to a fresh LedCommWifi with a send
 * type and a new empty reply list. Two entries first read the card's device info on a background
 * socket (CallBackRead) and branch on the mJobAfterRead field set just before. Sending PC data
 * then runs through a file picker, onActivityResult, a model check in checkLedModel and finally
 * sendPCData. Firmware comes from .zhcode files found by findzhcode or picked by hand, and the
 * font and app update screens open only after a config XML has downloaded.
 */
package com.example.zh_android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.zh_android.R;
import com.example.zh_android.Wifi.WifiConnectionCheck;
import com.example.zh_android.shere.DialogUtils;
import com.example.zh_android.shere.DownLoadType;
import com.example.zh_android.shere.ShereDefine;
import com.example.zh_android.thread.IsLoadSendListener;
import com.dalraro.control.LedProject;
import com.dalraro.control.LedProtocol;
import com.dalraro.control.comm.LedCommWifi;
import com.dalraro.control.comm.LedControl;
import com.dalraro.control.define.LedCmdType;
import com.dalraro.control.define.LedcommandType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Most entries finish this activity right after starting their screen or command. The file-picker
 * paths keep it open, because their results come back to onActivityResult here.
 */
public class MenuActivity extends Activity {
    /**
     * Set to this activity in onCreate and passed to most LedCommWifi objects built here.
     */
    private Context mContext;
    private LinearLayout returnLayout,returnLayout2;
    /**
     * Reply handler for the model check. checkLedModel registers it on its LedCommWifi, and it
     * decides whether sendPCData runs.
     */
    private IsLoadSendListener isLoadSendListenerSend =null;
    private TextView textGprsTest;
    private TextView txtScreenSet,txtBrightnessSet,txtOpen,txtClose,txtAutoClose,txtUpdateTime;
    private TextView txtWifiPwd,txtWifiName,txtWifiChannel,txtSendPcData,txtUpdateHard,txtAddFont,txtChackUpdate,txtAbout,txtExit,txtLanguage;

    private ImageView mImgMenu;
    /**
     * Only the part after the last '/' is used as the local file name in DownLoadFontXml.
     */
    String urlDownload = "http://config.example/ZH_WIFI_Config.xml";
    /**
     * Filled by findzhcode when the firmware entry is tapped: absolute paths first, then the
     * browse label, then nulls. startUpdateHard indexes into it with the dialog position, so it
     * must stay as built until a choice is made.
     */
    private String[] zhcodeFileList;
    /**
     * Count of non-null entries in zhcodeFileList, browse label included; its last index marks the
     * browse entry in the dialog.
     */
    private int zhcodeFileListLength =0;
    /**
     * Job for CallBackRead.onPostExecute to run after a successful read. It is set right before
     * each execute, so that read picks the matching screen.
     */
    private int mJobAfterRead =0;
    /**
     * Values for mJobAfterRead. Any other value, such as the initial 0, makes a successful read
     * with password tag 0xAA do nothing.
     */
    private final int SEND_PC_DATA=1,CHANGE_WIFI_PASSWORD=2;

    /**
     * Binds every menu entry to its action. Entries that talk to the card first call
     * DialogUtils.zhCardIsConnected and stop when it returns false. Language, about, GPRS test,
     * exit, screen set, the two download entries and the opening of the firmware list skip that
     * check.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_menu);
        mContext = this;
        returnLayout = (LinearLayout) findViewById(R.id.returnLayout);
        returnLayout2 = (LinearLayout) findViewById(R.id.returnLayout2);

        txtScreenSet = (TextView) findViewById(R.id.txt_screen_set);
        txtBrightnessSet = (TextView) findViewById(R.id.txt_brightness_set);
        txtOpen = (TextView) findViewById(R.id.txt_open);
        txtClose = (TextView) findViewById(R.id.txt_close);
        txtAutoClose = (TextView) findViewById(R.id.txt_auto_close);
        txtUpdateTime = (TextView) findViewById(R.id.txt_update_time);
        txtWifiPwd = (TextView) findViewById(R.id.txt_wifi_pwd);
        txtWifiName = (TextView) findViewById(R.id.txt_wifi_name);
        txtWifiChannel = (TextView) findViewById(R.id.txt_wifi_channel);
        txtSendPcData = (TextView) findViewById(R.id.txt_send_pcdata);
        txtUpdateHard = (TextView) findViewById(R.id.txt_update_hard);
        txtAddFont = (TextView) findViewById(R.id.txt_add_font);
        txtChackUpdate= (TextView) findViewById(R.id.txt_chack_update);
        txtAbout = (TextView) findViewById(R.id.txt_about);
        txtExit = (TextView) findViewById(R.id.txt_exit);
        txtLanguage = (TextView) findViewById(R.id.txt_language);
        textGprsTest = (TextView) findViewById(R.id.txt_gprs);
        mImgMenu = (ImageView)findViewById(R.id.imbtn_menu);

     // Closing happens on ACTION_UP only. Returning true for every event consumes the whole
     // gesture, so no click handling on the image runs as well.
     mImgMenu.setOnTouchListener((view, motionEvent) -> {
         if (MotionEvent.ACTION_UP == motionEvent.getAction()){
          finish();
         }
         return true;
     });

        // Both return areas, like the menu image, only close the menu.
        returnLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finish();
            }
        });
        returnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        txtScreenSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MenuActivity.this, ScreenSetActivity.class);
                startActivity(intent);
                finish();
            }
        });

        txtBrightnessSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns when the card is not reported connected; nothing else is done from this
                // handler in that case.
                if (!DialogUtils.zhCardIsConnected(MenuActivity.this)){
                    return;
                }
                Intent intent = new Intent(MenuActivity.this, BrightnessSetActivity.class);
                startActivity(intent);
                finish();
            }
        });

        txtOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DialogUtils.zhCardIsConnected(MenuActivity.this)){
                    return;
                }
                // The protocol singleton gets the project's current panel first, and the command
                // bytes below are then built by that same singleton.
                LedProtocol.getInstance().ChangePanel(LedProject.getInstance().getPanel());
                LedCommWifi commWifi = new LedCommWifi(mContext);
                // Send type 20 goes with the Ctrl_On frame; the close entry below pairs type 21
                // with Ctrl_Off. Both lists are new, so nothing from an earlier send is reused.
                commWifi.setSendType(20);
                commWifi.sendDataList = new ArrayList<byte[]>();
                commWifi.reciveDataList = new ArrayList<byte[]>();
                commWifi.sendDataList.add(LedProtocol.getInstance().GetSingleCmdDataList(LedCmdType.Ctrl_On));
                commWifi.Send(MainActivity.getInstance(), false);
                finish();
            }
        });

        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DialogUtils.zhCardIsConnected(MenuActivity.this)){
                    return;
                }
                LedProtocol.getInstance().ChangePanel(LedProject.getInstance().getPanel());
                LedCommWifi commWifi = new LedCommWifi(mContext);
                commWifi.setSendType(21);
                commWifi.sendDataList = new ArrayList<byte[]>();
                commWifi.sendDataList.add(LedProtocol.getInstance().GetSingleCmdDataList(LedCmdType.Ctrl_Off));
                commWifi.reciveDataList = new ArrayList<byte[]>();
                commWifi.Send(MainActivity.getInstance(), false);
                finish();
            }
        });

        txtAutoClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DialogUtils.zhCardIsConnected(MenuActivity.this)){
                    return;
                }
                Intent intent = new Intent(MenuActivity.this,AutoCloseActivity.class);
                startActivity(intent);
                finish();
            }
        });

        txtUpdateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DialogUtils.zhCardIsConnected(MenuActivity.this)){
                    return;
                }
                // updateTime builds the clock frame from the phone's current time and sends it;
                // the menu closes right after.
                updateTime();
                finish();
            }
        });

        txtWifiPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!DialogUtils.zhCardIsConnected(MenuActivity.this)){
                    return;
                }
                // The job must be set before execute, because onPostExecute reads it only once the
                // read has finished.
                mJobAfterRead = CHANGE_WIFI_PASSWORD;
                new CallBackRead().execute();
            }
        });

        txtWifiName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DialogUtils.zhCardIsConnected(MenuActivity.this)){
                    return;
                }
                // The name and channel screens open directly. The password entry above goes
                // through CallBackRead first.
                Intent intent = new Intent(MenuActivity.this,ChangeWifiNameActivity.class);
                startActivity(intent);
                finish();
            }
        });

        txtWifiChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DialogUtils.zhCardIsConnected(MenuActivity.this)){
                    return;
                }
                Intent intent = new Intent(MenuActivity.this,ChangeWifiChannelActivity.class);
                startActivity(intent);
                finish();
            }
        });



        txtSendPcData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DialogUtils.zhCardIsConnected(MenuActivity.this)){
                    return;
                }
                // LedControl.getDeviceInfo runs first. CallBackRead then reads the card's info
                // over its own socket and, by the password tag, opens the file picker or the
                // password screen.
                LedControl.getDeviceInfo(MenuActivity.this);
                mJobAfterRead = SEND_PC_DATA;
                new CallBackRead().execute();
            }
        });

        txtUpdateHard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // findzhcode returns a 100-slot array. The loop counts its filled prefix, found
                // files plus the browse label, stopping at the first null or at the array end.
                zhcodeFileList = findzhcode();
                int idx = 0;
                while ((idx < zhcodeFileList.length) && (zhcodeFileList[idx] != null)) {
                    idx++;
                }
                // Found files are shown by name only, while the last entry, the browse label, is
                // shown as is. Example: two files found give zhcodeFileList = [path a, path b,
                // label, null, ...], idx = 3, and items [name of a, name of b, label].
                String[] updateZhcodePath = new String[idx];
                zhcodeFileListLength = idx;
                for (int i = 0; i < updateZhcodePath.length; i++) {
                    if (i == updateZhcodePath.length - 1){
                        updateZhcodePath[i] = zhcodeFileList[i];
                    }else {
                        File mZhcodeFile=new File(zhcodeFileList[i]);
                        updateZhcodePath[i] = mZhcodeFile.getName();
                    }
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                dialog.setTitle(getResources().getString(R.string.please_select_zhcode_file));
                // The dialog position equals the index in zhcodeFileList, since the items were
                // built in the same order; startUpdateHard reads the full path from there.
                dialog.setItems(updateZhcodePath, (dialogInterface, i) -> {
                    // the last entry opens the file browser instead of a found file
                    if (i == zhcodeFileListLength - 1) {
                        // The connection check guards this branch only; a found file goes straight
                        // to startUpdateHard. The picked path comes back to onActivityResult under
                        // request code 66.
                        if (!DialogUtils.zhCardIsConnected(MenuActivity.this)){
                            return;
                        }
                        Intent intent = new Intent(MenuActivity.this,OpenFileActivity.class);
                        Bundle bundle =new Bundle();
                        bundle.putInt("fileId",17);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 66);
                    } else {
                        startUpdateHard(i);
                        finish();
                    }
                });

                // Tapping outside the list dismisses it without any action.
                AlertDialog generateZhcodeFile = dialog.create();
                generateZhcodeFile.setCanceledOnTouchOutside(true);
                generateZhcodeFile.show();
            }
        });

        txtAddFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // DownLoadFontXml opens AddFontActivity only after the config XML has
                    // downloaded; the update entry below does the same for CheckAppUpdateActivity.
                    DownLoadFontXml(DownLoadType.Font);
                } catch (Exception e) {
                }
            }
        });

        txtChackUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownLoadFontXml(DownLoadType.App);
            }
        });

        txtLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MenuActivity.this,LanguageActivity.class);
                startActivity(intent);
                finish();
            }
        });
        txtAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MenuActivity.this, AboutActivity.class);
                startActivity(intent);
                finish();
            }
        });
        txtExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns result code 66 with the intent that started this menu, then closes.
                Intent intent = getIntent();
                setResult(66, intent);
                finish();
            }
        });
        textGprsTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuActivity.this, GPRSTestActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // Runs when the Read_Version send from checkLedModel completes, with that LedCommWifi
        // passed in. It needs the project path set by checkLedModel; without one it does nothing.
        isLoadSendListenerSend = new IsLoadSendListener() {
            @Override
            public void loadComplete(LedCommWifi commService) {
                // LedModel is the model last stored on the panel, for example by CallBackRead, and
                // is the value the reply must match.
                String LedModel = LedProject.getInstance().getPanel().LedModel;
                String path = commService.getSendPcPath();
                if (path == null) {
                    return;
                }
                if ( commService.reciveDataList.size() > 0) {
                    String tempStr = "";
                    byte[] data = commService.reciveDataList.get(0);
                    // Bytes 11 to 18 of the first reply hold the space-padded model name. Spaces
                    // are dropped anywhere in the span, so bytes 'A','B',' ','1','2',' ',' ',' '
                    // give "AB12", which must equal LedModel exactly.
                    for (int i = 0; i < 8; i++) {
                        if (data[11 + i] != ' ') {
                            tempStr += (char) data[11 + i];
                        }
                    }
                    if(tempStr.equals(LedModel))
                    {
                        sendPCData(path);
                        finish();

                    }else{
                        // On a mismatch nothing is sent and the menu stays open; the loading of
                        // MainActivity is hidden here.
                        Loading.getLoading(MainActivity.getInstance()).hideLoading();
                        Toast.makeText(MenuActivity.this,
                                getResources().getString(R.string.model_does_not_match),
                                Toast.LENGTH_SHORT).show();
                    }
                }else {
                    // No reply was stored, so the Wi-Fi toast is shown and nothing is sent.
                    Toast.makeText(MenuActivity.this,
                            getResources().getString(R.string.wifi_not_connected),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Sends a saved project file. readSendDataFromSD turns the file at path into the frames to
     * send, and they go out with send type 25.
     */
    private void sendPCData(String path) {
        LedCommWifi commWifi = new LedCommWifi(mContext);
        commWifi.setSendType(25);

        try {
            commWifi.sendDataList = LedProtocol.readSendDataFromSD(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        commWifi.reciveDataList = new ArrayList<byte[]>();
        commWifi.Send(MainActivity.getInstance(), false);
    }

    /**
     * Starts the model check that leads to sendPCData. It sends one Read_Version frame and hands
     * the project path and isLoadSendListenerSend to the LedCommWifi, so loadComplete can compare
     * the reply with the panel model and then send the file. No send type is set on this
     * connection.
     */
    public void checkLedModel(String sdCardPrjPath) {
        byte[] reUnit = LedProtocol.getInstance().GetSingleCmdDataList(LedCmdType.Read_Version);
        LedCommWifi m_TcpUtil = new LedCommWifi(mContext);
        m_TcpUtil.sendDataList = new ArrayList<byte[]>();
        m_TcpUtil.reciveDataList = new ArrayList<byte[]>();
        m_TcpUtil.sendDataList.add(reUnit);
        m_TcpUtil.setSendPcPath(sdCardPrjPath);
        m_TcpUtil.setIsLoadSendListener(isLoadSendListenerSend);
        m_TcpUtil.Send(MainActivity.getInstance(), false);
    }

    /**
     * Sends the firmware file at zhcodeFileList[i], so findzhcode must have filled the list and i
     * must point at a found file, not at the browse label. packgeZhcode packs the file into frames
     * before the panel is set. Any exception ends here with the firmware error toast on
     * MainActivity.
     */
    public void startUpdateHard(int i) {
        try {
            List<byte[]> sendListCustomData = LedProtocol.getInstance().packgeZhcode(zhcodeFileList[i]);
            LedProtocol.getInstance().ChangePanel(LedProject.getInstance().getPanel());
            LedCommWifi commWifi = new LedCommWifi(mContext);
            commWifi.setSendType(26);
            commWifi.sendDataList = sendListCustomData;
            commWifi.reciveDataList = new ArrayList<byte[]>();
            commWifi.Send(MainActivity.getInstance(), false);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.getInstance(), getString(R.string.to_upgrade_the_firmware_erroe), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Collects .zhcode files from the storage roots, their download folders and the
     * WeChat/QQ receive folders; the entry after the last file is the browse option.
     */
    public String[] findzhcode() {
        // Fixed room for 100 entries. Slots past the browse label stay null, which is how the
        // caller finds the end.
        String[] tempfile = new String[100];
        File[] mfiles = null;
        // One write index for all roots below, so each root's results are appended after those of
        // the previous ones.
        int number = 0;

        try {
            // The primary storage root is scanned only when it is mounted; the three fixed paths
            // below are checked by existence instead.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                mfiles = Environment.getExternalStorageDirectory().listFiles();
                for (int i = 0; i < mfiles.length; i++) {
                    // A top-level folder whose name contains "download" in any case is searched
                    // one level deep. Any other top-level entry is taken when its name ends with
                    // ".zhcode", a case-sensitive match.
                    if (mfiles[i].isDirectory() && mfiles[i].getName().toLowerCase().indexOf("download") >= 0) {
                        File[] zhcodefiles = mfiles[i].listFiles();
                        for (int j = 0; j < zhcodefiles.length; j++) {
                            if (zhcodefiles[j].getName().endsWith(".zhcode")) {
                                tempfile[number] = zhcodefiles[j].getAbsolutePath();
                                number++;
                            }
                        }
                    } else if (mfiles[i].getName().endsWith(".zhcode")) {
                        tempfile[number] = mfiles[i].getAbsolutePath();
                        number++;
                    }
                }

                // Two fixed subfolders under tencent are also searched one level deep, when
                // present.
                File wx = new File(Environment.getExternalStorageDirectory().getPath() + "/tencent/microMsg/download");
                if (wx.exists() && wx.isDirectory()) {
                    File[] zhcodefiles = wx.listFiles();
                    for (int i = 0; i < zhcodefiles.length; i++) {
                        if (zhcodefiles[i].getName().endsWith(".zhcode")) {
                            tempfile[number] = zhcodefiles[i].getAbsolutePath();
                            number++;
                        }
                    }
                }
                File QQ = new File(Environment.getExternalStorageDirectory().getPath() + "/tencent/QQfile_recv");
                if (QQ.exists() && QQ.isDirectory()) {
                    File[] zhcodefiles = QQ.listFiles();
                    for (int i = 0; i < zhcodefiles.length; i++) {
                        if (zhcodefiles[i].getName().endsWith(".zhcode")) {
                            tempfile[number] = zhcodefiles[i].getAbsolutePath();
                            number++;
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }

        // Each root has its own try. An error skips only the rest of that root; entries it already
        // added stay, and the later roots still run.
        try {
            File file = new File("/storage/extSdCard/");
            if (file.exists() && file.isDirectory()) {
                mfiles = file.listFiles();
                for (int i = 0; i < mfiles.length; i++) {
                    if (mfiles[i].isDirectory() && mfiles[i].getName().toLowerCase().indexOf("download") >= 0) {
                        File[] zhcodefiles = mfiles[i].listFiles();
                        for (int j = 0; j < zhcodefiles.length; j++) {
                            if (zhcodefiles[j].getName().endsWith(".zhcode")) {
                                tempfile[number] = zhcodefiles[j].getAbsolutePath();
                                number++;
                            }
                        }
                    } else if (mfiles[i].getName().endsWith(".zhcode")) {
                        tempfile[number] = mfiles[i].getAbsolutePath();
                        number++;
                    }
                }

                File wx = new File("/storage/extSdCard/tencent/microMsg/download");
                if (wx.exists() && wx.isDirectory()) {
                    File[] zhcodefiles = wx.listFiles();
                    for (int i = 0; i < zhcodefiles.length; i++) {
                        if (zhcodefiles[i].getName().endsWith(".zhcode")) {
                            tempfile[number] = zhcodefiles[i].getAbsolutePath();
                            number++;
                        }
                    }
                }
                File QQ = new File("/storage/extSdCard/tencent/QQfile_recv");
                if (QQ.exists() && QQ.isDirectory()) {
                    File[] zhcodefiles = QQ.listFiles();
                    for (int i = 0; i < zhcodefiles.length; i++) {
                        if (zhcodefiles[i].getName().endsWith(".zhcode")) {
                            tempfile[number] = zhcodefiles[i].getAbsolutePath();
                            number++;
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }

        try {
            // Same three-step scan for this mount path: top level, download folders, then the two
            // tencent folders.
            File file = new File("/mnt/SdCard/");
            if (file.exists() && file.isDirectory()) {
                mfiles = file.listFiles();
                for (int i = 0; i < mfiles.length; i++) {
                    if (mfiles[i].isDirectory() && mfiles[i].getName().toLowerCase().indexOf("download") >= 0) {
                        File[] zhcodefiles = mfiles[i].listFiles();
                        for (int j = 0; j < zhcodefiles.length; j++) {
                            if (zhcodefiles[j].getName().endsWith(".zhcode")) {
                                tempfile[number] = zhcodefiles[j].getAbsolutePath();
                                number++;
                            }
                        }
                    } else if (mfiles[i].getName().endsWith(".zhcode")) {
                        tempfile[number] = mfiles[i].getAbsolutePath();
                        number++;
                    }
                }
                File wx = new File("/mnt/SdCard/tencent/microMsg/download");
                if (wx.exists() && wx.isDirectory()) {
                    File[] zhcodefiles = wx.listFiles();
                    for (int i = 0; i < zhcodefiles.length; i++) {
                        if (zhcodefiles[i].getName().endsWith(".zhcode")) {
                            tempfile[number] = zhcodefiles[i].getAbsolutePath();
                            number++;
                        }
                    }
                }
                File QQ = new File("/mnt/SdCard/tencent/QQfile_recv");
                if (QQ.exists() && QQ.isDirectory()) {
                    File[] zhcodefiles = QQ.listFiles();
                    for (int i = 0; i < zhcodefiles.length; i++) {
                        if (zhcodefiles[i].getName().endsWith(".zhcode")) {
                            tempfile[number] = zhcodefiles[i].getAbsolutePath();
                            number++;
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }

        try {
            // Last fixed root, scanned the same way.
            File file = new File("/mnt/extSdCard/");
            if (file.exists() && file.isDirectory()) {
                mfiles = file.listFiles();
                for (int i = 0; i < mfiles.length; i++) {
                    if (mfiles[i].isDirectory() && mfiles[i].getName().toLowerCase().indexOf("download") >= 0) {
                        File[] zhcodefiles = mfiles[i].listFiles();
                        for (int j = 0; j < zhcodefiles.length; j++) {
                            if (zhcodefiles[j].getName().endsWith(".zhcode")) {
                                tempfile[number] = zhcodefiles[j].getAbsolutePath();
                                number++;
                            }
                        }
                    } else if (mfiles[i].getName().endsWith(".zhcode")) {
                        tempfile[number] = mfiles[i].getAbsolutePath();
                        number++;
                    }
                }

                File wx = new File("/mnt/extSdCard/tencent/microMsg/download");
                if (wx.exists() && wx.isDirectory()) {
                    File[] zhcodefiles = wx.listFiles();
                    for (int i = 0; i < zhcodefiles.length; i++) {
                        if (zhcodefiles[i].getName().endsWith(".zhcode")) {
                            tempfile[number] = zhcodefiles[i].getAbsolutePath();
                            number++;
                        }
                    }
                }
                File QQ = new File("/mnt/extSdCard/tencent/QQfile_recv");
                if (QQ.exists() && QQ.isDirectory()) {
                    File[] zhcodefiles = QQ.listFiles();
                    for (int i = 0; i < zhcodefiles.length; i++) {
                        if (zhcodefiles[i].getName().endsWith(".zhcode")) {
                            tempfile[number] = zhcodefiles[i].getAbsolutePath();
                            number++;
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
        // The browse label goes right after the last found entry. With no files found it lands at
        // index 0, and the dialog then shows only the browse choice.
        tempfile[number] = getResources().getString(R.string.brows_zhcode);
        return tempfile;
    }

    /**
     * Handles results with code 17 only. Codes 65 and 66 carry a chosen file path in the "path"
     * extra. The others, 50 to 57 and 81, repeat a menu action when getConnectWifiState() returns
     * 1 and show the Wi-Fi toast otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 50 && resultCode == 17) {

            // Same as the brightness entry, but gated on the Wi-Fi state instead of
            // zhCardIsConnected.
            if (WifiConnectionCheck.getConnectWifiState() == 1) {
                Intent intent = new Intent(MenuActivity.this, BrightnessSetActivity.class);
                startActivity(intent);
                finish();
            }else{
                Toast.makeText(MenuActivity.this,
                        getResources().getString(R.string.wifi_not_connected),
                        Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == 51 && resultCode == 17) {

            // Repeats the power-on command of the open entry, with the same send type and frame.
            if (WifiConnectionCheck.getConnectWifiState() == 1) {
                LedProtocol.getInstance().ChangePanel(LedProject.getInstance().getPanel());
                LedCommWifi commWifi = new LedCommWifi(mContext);
                commWifi.setSendType(20);
                commWifi.sendDataList = new ArrayList<byte[]>();
                commWifi.reciveDataList = new ArrayList<byte[]>();
                commWifi.sendDataList.add(LedProtocol.getInstance().GetSingleCmdDataList(LedCmdType.Ctrl_On));
                commWifi.Send(MainActivity.getInstance(), false);
                finish();
            }else{
                Toast.makeText(MenuActivity.this,
                        getResources().getString(R.string.wifi_not_connected),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 52 && resultCode == 17) {
            // Repeats the power-off command of the close entry.
            if (WifiConnectionCheck.getConnectWifiState() == 1) {
                LedProtocol.getInstance().ChangePanel(LedProject.getInstance().getPanel());
                LedCommWifi commWifi = new LedCommWifi(mContext);
                commWifi.setSendType(21);
                commWifi.sendDataList = new ArrayList<byte[]>();
                commWifi.sendDataList.add(LedProtocol.getInstance().GetSingleCmdDataList(LedCmdType.Ctrl_Off));
                commWifi.reciveDataList = new ArrayList<byte[]>();
                commWifi.Send(MainActivity.getInstance(), false);
                finish();
            }else{
                Toast.makeText(MenuActivity.this,
                        getResources().getString(R.string.wifi_not_connected),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 53 && resultCode == 17) {
            if (WifiConnectionCheck.getConnectWifiState() == 1) {
                updateTime();
                finish();
            }else{
                Toast.makeText(MenuActivity.this,
                        getResources().getString(R.string.wifi_not_connected),
                        Toast.LENGTH_SHORT).show();
            }

        }else if (requestCode == 54 && resultCode == 17) {
            if (WifiConnectionCheck.getConnectWifiState() == 1) {
                // Unlike the menu entries, the screen branches for 54, 55 and 81 leave the menu
                // open.
                Intent intent = new Intent(MenuActivity.this,ChangePasswordActivity.class);
                startActivity(intent);
            }else{
                Toast.makeText(MenuActivity.this,
                        getResources().getString(R.string.wifi_not_connected),
                        Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == 55 && resultCode == 17) {
            if (WifiConnectionCheck.getConnectWifiState() == 1) {
                Intent intent = new Intent(MenuActivity.this,ChangeWifiNameActivity.class);
                startActivity(intent);
            }else{
                Toast.makeText(MenuActivity.this,
                        getResources().getString(R.string.wifi_not_connected),
                        Toast.LENGTH_SHORT).show();
            }

        }  else if (requestCode == 81 && resultCode == 17) {
            if (WifiConnectionCheck.getConnectWifiState() == 1) {
                Intent intent = new Intent(MenuActivity.this,ChangeWifiChannelActivity.class);
                startActivity(intent);
            }else{
                Toast.makeText(MenuActivity.this,
                        getResources().getString(R.string.wifi_not_connected),
                        Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == 56 && resultCode == 17) {
            if (WifiConnectionCheck.getConnectWifiState() == 1) {
                // Branches 56 and 57 open the file picker again with the same fileId and request
                // code pairs as the menu: 16 with 65 for the PC data path, 17 with 66 for the
                // firmware path.
                Intent intent = new Intent(MenuActivity.this,OpenFileActivity.class);
                Bundle bundle =new Bundle();
                bundle.putInt("fileId",16);
                intent.putExtras(bundle);
                startActivityForResult(intent, 65);
            }else{
                Toast.makeText(MenuActivity.this,
                        getResources().getString(R.string.wifi_not_connected),
                        Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == 57 && resultCode == 17) {
            if (WifiConnectionCheck.getConnectWifiState() == 1) {
                Intent intent = new Intent(MenuActivity.this,OpenFileActivity.class);
                Bundle bundle =new Bundle();
                bundle.putInt("fileId",17);
                intent.putExtras(bundle);
                startActivityForResult(intent, 66);
            }else{
                Toast.makeText(MenuActivity.this,
                        getResources().getString(R.string.wifi_not_connected),
                        Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == 65 && resultCode == 17) {
            // The picked path goes on into the model check; the actual send happens later, in
            // loadComplete.
            Bundle bundle = data.getExtras();
            String strPath = bundle.getString("path");
            checkLedModel(strPath);
        } else if (requestCode == 66 && resultCode == 17) {
            // A hand-picked firmware file is packed and sent with type 26, as in startUpdateHard,
            // but here the menu stays open.
            Bundle bundle = data.getExtras();
            String strPath = bundle.getString("path");
            LedCommWifi commWifi = new LedCommWifi(mContext);
            commWifi.setSendType(26);
            try {
                commWifi.sendDataList = LedProtocol.packgeZhcode(strPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            commWifi.reciveDataList = new ArrayList<byte[]>();
            commWifi.Send(MainActivity.getInstance(), false);
        }
    }

    /**
     * Downloads the config XML, then opens the font or app update screen.
     */
    @SuppressLint("StaticFieldLeak")
    private void DownLoadFontXml(final DownLoadType downLoadType) {
        // The progress dialog stays up until onPostExecute, which dismisses it on success and on
        // failure.
        final NewProgressBar newPro = new NewProgressBar(MenuActivity.this,R.style.dialog);
        newPro.show();
        newPro.setNewProgressBarInfo(getResources().getString(R.string.please_wait_for), getResources().getString(R.string.please_wait_for));
        newPro.runStart();

        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Integer doInBackground(Object... arg0) {
                // The target folder is created if it is missing. The result of mkdirs is not
                // checked, so a failed create shows up later as an exception on opening the file,
                // which returns -1.
                String downLocal = ShereDefine.strConfigPath;

                File file = new File(downLocal);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The folder string and the file name are joined with no separator, so
                // strConfigPath is expected to end with one.
                String filename = downLocal
                        + urlDownload.substring(urlDownload
                        .lastIndexOf('/') + 1);
                File saveFile = new File(filename);
                // Any earlier copy is removed first, so an interrupted download never leaves the
                // old file in place.
                if (saveFile.exists()) saveFile.delete();
                InputStream is = null;
                OutputStream out = null;
                try {
                    URL url = new URL(urlDownload);
                    URLConnection conn = url.openConnection();
                    // The content length is only logged. The copy loop reads until end of stream,
                    // so an unknown length of -1 changes nothing.
                    int length = conn.getContentLength();
                    System.out.println("lenth:" + length);
                    is = conn.getInputStream();


                    int len = -1;
                    byte[] buf = new byte[1024];
                    out = new FileOutputStream(filename);
                    // Copies 1 KB at a time; read returns -1 only at end of stream.
                    while ((len = is.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.close();
                    is.close();
                    // 1 means the whole body was written. Closing both streams again in finally
                    // has no further effect after they were closed here.
                    return 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, from a missing network to a failed write, returns -1.
                    return -1;
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            protected void onPostExecute(Object result) {
                // doInBackground returns an Integer, so the cast unboxes it to 1 or -1.
                int retCode = (int) result;

                if (retCode == 1) {
                    // The download type decides the next screen. The menu closes only after a
                    // successful download; a failed one leaves it open with the network toast.
                    if (downLoadType == DownLoadType.Font) {
                        Intent intent = new Intent(MenuActivity.this, AddFontActivity.class);
                        startActivity(intent);
                    } else if (downLoadType == DownLoadType.App) {
                        Intent intent = new Intent(MenuActivity.this, CheckAppUpdateActivity.class);
                        startActivity(intent);
                    }
                    finish();
                } else {
                    Toast.makeText(MenuActivity.this, getString(R.string.network_is_not_connected), Toast.LENGTH_SHORT).show();
                }
                newPro.dismiss();
            }

        }.execute();
    }

    /**
     * Builds a 10-byte clock frame from the phone's local time and sends it with type 22. Two-byte
     * values go low byte first: day of year 300 (0x012C) gives 0x2C, then 0x01. The month is
     * shifted from Calendar's 0-based value to 1 to 12, and the day of week from Calendar's Sunday
     * = 1 to Sunday = 0, so Saturday becomes 6. The hour is on the 24-hour clock.
     */
    private void updateTime(){
        Calendar c = Calendar.getInstance();
        byte[] timeByte={(byte)c.get(Calendar.SECOND),
                (byte)c.get(Calendar.MINUTE),
                (byte)c.get(Calendar.HOUR_OF_DAY),
                (byte)c.get(Calendar.DAY_OF_MONTH),
                (byte)(c.get(Calendar.MONTH)+1),
                (byte)(c.get(Calendar.YEAR)),
                (byte)(c.get(Calendar.YEAR)>>8),
                (byte)(c.get(Calendar.DAY_OF_WEEK)-1),
                (byte)c.get(Calendar.DAY_OF_YEAR),
                (byte)(c.get(Calendar.DAY_OF_YEAR)>>8)
        };
        LedCommWifi commWifi = new LedCommWifi(this);
        commWifi.setSendType(22);
        // The panel is set on the protocol singleton before the frame is built, as for the power
        // commands.
        LedProtocol.getInstance().ChangePanel(LedProject.getInstance().getPanel());
        commWifi.sendDataList=new ArrayList<byte[]>();
        commWifi.sendDataList.add(
                LedProtocol.getInstance().GetSingleCmdDataListWidthData(
                        LedCmdType.Ctrl_Timing, timeByte));
        commWifi.reciveDataList = new ArrayList<byte[]>();
        commWifi.Send(MainActivity.getInstance(), false);
    }

    /**
     * Reads the card's version record over a direct TCP socket to LedCommWifi's server address,
     * off the main thread. On a valid reply it stores the model, the version and the password tag,
     * and onPostExecute then picks the next screen from mJobAfterRead. The result is a Boolean,
     * passed through the raw AsyncTask as an Object.
     */
    class CallBackRead extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {

            // Fixed reply length of 157 bytes; the CRC and the tail are read from its last three
            // slots.
            byte[] replyBt = new byte[157];
            // device info request frame
            byte[] reUnit = new byte[14];
            // Request frame: head, version, 1, 0, command code, six zero bytes, then CRC low, CRC
            // high and tail at 11, 12 and 13.
            reUnit[0] = LedcommandType.protocolSendlHead;
            reUnit[1] = LedcommandType.protocolVersion;
            reUnit[2] = 1;
            reUnit[3] = 0;
            reUnit[4] = LedCmdType.Read_Version.getCode();
            reUnit[5] = 0;
            reUnit[6] = 0;
            reUnit[7] = 0;
            reUnit[8] = 0;
            reUnit[9] = 0;
            reUnit[10] = 0;
            // The CRC is taken over all 14 bytes while 11 to 13 are still zero, then written low
            // byte first.
            int crc = LedControl.calcCrc16(reUnit);

            reUnit[reUnit.length - 3] = (byte) (crc & 0xff);

            reUnit[reUnit.length - 2] = (byte) ((crc >> 8) & 0xff);
            reUnit[reUnit.length - 1] = LedcommandType.protocolTail;

            Socket socket = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                InetSocketAddress remoteAddr = new InetSocketAddress(LedCommWifi.ServerIP, LedCommWifi.ServerPort);
                socket = new Socket();
                // Connecting gives up after 1 second. A timeout here or in a read is an
                // IOException and ends with false.
                socket.connect(remoteAddr, 1000);
                // A card that does not answer ends the read after 2 s, as in LedCommWifi.
                socket.setSoTimeout(2000);
                if (socket.isConnected()) {

                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    outputStream.write(reUnit);
                    outputStream.flush();
                    // The reply may come in pieces; reads go on until the frame is whole.
                    for (int got = 0, n; got < replyBt.length; got += n) {
                        // If the card closes early, the loop stops with the rest of the buffer
                        // still zero, and the checks below decide the result.
                        if ((n = inputStream.read(replyBt, got, replyBt.length - got)) == -1) break;
                    }
                    outputStream.close();
                    inputStream.close();


                    // The reply CRC is computed over the full 157-byte buffer and compared with
                    // bytes 154 and 155, low byte first. Head, version, command code and tail must
                    // also match.
                    int replyCrc = LedControl.calcCrc16(replyBt);

                    //判断crc校验是否正确
                    if (replyBt[0] == LedcommandType.protocolReplyHead && replyBt[1] == LedcommandType.protocolVersion
                            && replyBt[4] == LedCmdType.Read_Version.getCode()
                            && replyBt[replyBt.length - 3] == (byte) (replyCrc & 0xff)
                            && replyBt[replyBt.length - 2] == (byte) ((replyCrc >> 8) & 0xff)
                            && replyBt[replyBt.length - 1] == LedcommandType.protocolTail) {
                        // Byte 123, read unsigned, is the password tag that onPostExecute compares
                        // with 0xAA.
                        LedControl.getInstance().setPasswordTag(replyBt[123] & 0xFF);
                        int versionPart = 0;
                        String tempStr = "";

                        // Bytes 11 to 18 minus spaces become LedModel, the value loadComplete
                        // later compares against.
                        for (int i = 0; i < 8; i++) {
                            if (replyBt[11 + i] != ' ') {
                                tempStr += ((char) replyBt[11 + i]);
                            }
                        }
                        LedProject.getInstance().getPanel().LedModel = tempStr;

                        // The version is byte 19, then the sum of bytes 20 and 21, then the sum of
                        // bytes 22 and 23, joined by dots. Bytes 19=2, 20=0, 21=5, 22=1, 23=0 give
                        // "2.5.1". The bytes are signed, so values above 127 print as negative.
                        LedProject.getInstance().getPanel().LedVersion = String.valueOf(replyBt[19]) + ".";

                        versionPart = (replyBt[20] + replyBt[21]);
                        LedProject.getInstance().getPanel().LedVersion += String.valueOf(versionPart) + ".";

                        versionPart = (replyBt[22] + replyBt[23]);
                        LedProject.getInstance().getPanel().LedVersion += String.valueOf(versionPart);
                        return true;
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached on a failed connect, on a timeout, or when the reply fails any check.
            return false;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The Boolean result is read back through its string form.
            if (Boolean.parseBoolean(o.toString())) {
                // Tag 0xAA leads to the job set in mJobAfterRead. Any other tag opens
                // ChangePasswordActivity, whichever job was set.
                if (LedControl.getInstance().getPasswordTag() == 0xAA) {
                    switch (mJobAfterRead) {
                        case SEND_PC_DATA: {//Send  PC  data
                            Intent intent = new Intent(MenuActivity.this, OpenFileActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("fileId", 16);
                            intent.putExtras(bundle);
                            // The menu stays open here, so the picked path returns to
                            // onActivityResult under request code 65.
                            startActivityForResult(intent, 65);
                        }
                        break;
                        case CHANGE_WIFI_PASSWORD: {//Change Wi-Fi password
                            Intent intent = new Intent(MenuActivity.this, ChangePasswordActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        break;
                        default:
                            break;
                    }
                } else {
                    Intent intent = new Intent(MenuActivity.this, ChangePasswordActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                // On failure the loading on this activity is hidden and an error toast is shown;
                // no job runs.
                Loading.getLoading(MenuActivity.this).hideLoading();
                Toast.makeText(MenuActivity.this, getString(R.string.looking_to_erroe), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
