/*
 * Sends a prepared list of command packets to an LED controller over a TCP socket and reports the
 * outcome on screen. Send shows a loading view and starts a background task that connects to
 * ServerIP and ServerPort and writes the packets one at a time. After each packet it waits for a
 * reply that passes LedProtocol.VerityCRC against that packet before going on. Valid replies are
 * stored in reciveDataList, and a version reply also updates the panel and the password tag. A
 * packet with no valid reply within about two seconds is resent, and the fourth timeout in a row
 * ends the task with an error. When the task ends, the send listener is called, and the sendType
 * and listeners set before Send pick which toast and data callback follow.
 */
package com.dalraro.control.comm;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.example.zh_android.R;
import com.example.zh_android.Wifi.WifiConnectionCheck;
import com.example.zh_android.shere.ShereState;
import com.example.zh_android.thread.IsLoadDataListener;
import com.example.zh_android.thread.IsLoadSendListener;
import com.example.zh_android.ui.Loading;
import com.example.zh_android.ui.MainActivity;
import com.dalraro.control.LedProject;
import com.dalraro.control.LedProtocol;
import com.dalraro.control.define.CommState;
import com.dalraro.control.define.LedCmdType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class LedCommWifi extends LedCommBase {

    // 连接指定的IP 端口
    public static String ServerIP = "10.10.100.1";
    public static int ServerPort = 8899;

    /**
     * Set before Send. onPostExecute switches on it to pick the toast and data callback, and any
     * nonzero value also makes the loading view hide there; with 0 that code leaves the view as it
     * is.
     */
    private int sendType;// 发送类型
    /**
     * Called in onPostExecute with this object, whatever the result, before any toast or data
     * callback.
     */
    private IsLoadSendListener isLoadSendListener = null;// 发送屏幕详情监听
    private IsLoadSendListener isLoadSendListenerOver = null;// 发送完成监听
    /**
     * Given the type code and a ShereState. On success it is called only for 0x13, 0x17 and 0x18,
     * and on failure only for 0x13.
     */
    private IsLoadDataListener isLoadDataListener = null;// 加载数据监听
    private byte passwordMark = (byte) 0xff;// 当前密码标识
    private String sendPcPath = null;
    private Context mContext;// 上下文

    // 构造函数。
    public LedCommWifi(Context context) {
        mContext = context;
    }

    // 获取数据源
    public String getSendPcPath() {
        return sendPcPath;
    }

    // 设置数据源
    public void setSendPcPath(String sendPcPath) {
        this.sendPcPath = sendPcPath;
    }

    // 发送详细信息监听
    public void setIsLoadSendListener(IsLoadSendListener isLoadSendListener) {
        this.isLoadSendListener = isLoadSendListener;
    }

    // 发送详细信息完成监听
    public void setIsLoadSendListenerOver(IsLoadSendListener isLoadSendListener) {
        this.isLoadSendListenerOver = isLoadSendListener;
    }

    // 加载数据监听
    public void setIsLoadDataListener(IsLoadDataListener isLoadDataListener) {
        this.isLoadDataListener = isLoadDataListener;
    }

    // 获取发送类型
    public int getSendType() {
        return sendType;
    }

    // 设置发送类型
    public void setSendType(int type) {
        sendType = type;
    }

    /**
     * Returns at once, because the work runs on an AsyncTask. Results come back through State,
     * reciveDataList and the listeners. isCloseToast only silences the success toast for type
     * 0x11.
     */
    @Override
    public void Send(Context context, boolean isCloseToast) {

        // Reset so an Error left by an earlier send does not carry over; only the background task
        // sets Error again.
        State = CommState.Normal;

        Loading.getLoading(context).showLoading();// 显示加载布局

        // The anonymous task cannot use this to mean this object, because inside it this is the
        // AsyncTask; wifi carries this object to the send listener, and context1 carries the
        // context.
        final Context context1 = context;
        final LedCommWifi wifi = this;// 发送连接
        new AsyncTask<String, Integer, Integer>() {

            OutputStream ops = null;// 输出流
            InputStream ips = null;// 输入流

            @Override
            protected Integer doInBackground(String... arg0) {

                Socket sck = new Socket();
                InetSocketAddress addr = new InetSocketAddress(ServerIP,
                        ServerPort);

                // Shows 0% right away, so the loading text is set while the socket is still
                // connecting.
                publishProgress(0);

                try {
                    // Waits at most one second to connect; a failure throws into the catch below,
                    // and the task ends with ERROR.
                    sck.connect(addr, 1 * 1000);

                    ops = sck.getOutputStream();
                    ips = sck.getInputStream();

                    // sendtotal is used only to work out the percentage; the loop bound reads the
                    // list size again on each pass.
                    int sendtotal = sendDataList.size();// 数据包总数
                    // Counts timeouts in a row and is reset to zero only by a valid reply, so in
                    // effect each packet gets its own retry budget.
                    int timeout_cnt = 0;// 超时重试次数

                    for (int i = 0; i < sendDataList.size(); i++) {
                        ops.write(sendDataList.get(i));
                        ops.flush();// 写入

                        // Percent done before this packet, using integer division. For example, 4
                        // packets give 0, 25, 50 and 75, so this loop never shows 100, and a
                        // resend shows the same value again.
                        publishProgress(100 * (i) / sendtotal);
                        // 更新进度
                        int timeout = 0;// 超时时间
                        // Declared inside the loop, so a resend starts from an empty buffer and
                        // drops any bytes kept from the earlier attempt.
                        byte[] recv = new byte[0];// 接收数据
                        while (true) {
                            // Polls every 50 ms; timeout adds only the sleep time, not the time
                            // spent reading or checking.
                            Thread.sleep(50);// 等待50毫秒
                            timeout += 50;// 累计等待时间

                            // The bytes read so far in this wait are taken as one reply; one that
                            // fails the check is kept, so a reply that comes in pieces is checked
                            // whole once its last piece is in.
                            int len = ips.available();// 可读长度
                            if (len > 0) {
                                recv = Arrays.copyOf(recv, recv.length + len);
                                ips.read(recv, recv.length - len, len);// 读取
                                // Checked against packet i, the one just written, so each reply is
                                // matched to its own request.
                                boolean verity = LedProtocol.VerityCRC(recv, sendDataList.get(i));

                                if (verity) {
                                    reciveDataList.add(recv);// 保存应答

                                    // Only a version reply of exactly 157 bytes is read further.
                                    // Byte 4 holds the command code, byte 131 holds the scan
                                    // frequency, and byte 123 holds the password tag. Other valid
                                    // replies are only stored.
                                    if (recv[4] == LedCmdType.Read_Version.getCode() && recv.length == 157) {
                                        LedProject.getInstance().getPanel().setScanfquency(recv[131]);// 扫描频率
                                        // The SSID is saved only when the Wi-Fi state is 1 and the
                                        // name contains "ZH-W". getSSID may return the name
                                        // wrapped in quotes, and contains still matches then.
                                        if (WifiConnectionCheck.getConnectWifiState() == 1) {// 已连接无线网络
                                            String ssid = ((WifiManager) MainActivity.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
                                                    .getSSID();
                                            if (ssid.contains("ZH-W")) {
                                                LedProject.getInstance().getPanel().setSsid(ssid);// 保存无线名称
                                            }
                                        }

                                        // Masking with 0xff gives a value from 0 to 255 instead of
                                        // a negative byte, so a byte of -1 becomes 255.
                                        int mPass = recv[123] & 0xff;// 控制卡密码标识
                                        LedControl.getInstance().setPasswordTag(mPass);// 设置密码标识
                                    }
                                    // Cleared so that the next packet starts with its full set of
                                    // retries.
                                    timeout_cnt = 0;
                                    break;// 校验成功，跳出等待
                                }
                            }
                            // The first 39 polls continue; after the 40th sleep, timeout reaches
                            // 2000 and control falls through to the resend.
                            if (timeout < 2000) {// 超时时间
                                continue;
                            }
                            // The loop's i++ undoes this, so the same packet is written again. The
                            // count goes 1, 2, 3 with a resend each time, and the fourth timeout
                            // makes it 4, which is over 3 and returns ERROR. A packet is therefore
                            // sent at most four times.
                            i--;// 重发
                            timeout_cnt++;
                            if (timeout_cnt > 3) {
                                State = CommState.Error;// 超时重试超过3次则发送失败
                                sck.close();
                                return ShereState.ERROR;
                            }
                            break;// 跳出等待，重发
                        }
                    }
                    // Reached only when every packet got a valid reply. An empty list connects,
                    // shows 0% and returns SUCCESS without writing anything.
                    sck.close();
                    return ShereState.SUCCESS;
                } catch (Exception e) {
                    try {
                        State = CommState.Error;
                        if (sck.isConnected()) {
                            sck.close();
                        }
                        Loading.getLoading(context1).hideLoading();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } finally {
                    // Runs after the returns in the try block as well; the return value is already
                    // fixed, so closing here cannot turn SUCCESS into ERROR. The streams close
                    // before the socket.
                    try {
                        if (ips != null) {
                            ips.close();// 关闭输入流
                        }
                        if (ops != null) {
                            ops.close();// 关闭输出流
                        }
                        if (!(sck.isClosed())) {// 关闭连接
                            sck.close();
                        }
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
                // Reached only after the catch block has run.
                return ShereState.ERROR;
            }

            // 更新进度显示
            protected void onProgressUpdate(Integer... progress) {
                int data = progress[0];
                Loading mLoading = Loading.getLoading(context1);// 加载布
                mLoading.showLoading();
                if (mLoading.tv != null) {
                    mLoading.tv.setText(data + "%");
                }
            }

            @Override
            // 发送完成，根据结果提示
            protected void onPostExecute(Integer result) {

                // Runs first, for both results. Its exceptions are swallowed, so the toasts and
                // data callbacks below still run.
                if (isLoadSendListener != null) {
                    try {
                        isLoadSendListener.loadComplete(wifi);
                    } catch (Exception e) {

                    }
                }

                // Hides the view here for any nonzero type; the cases below call hideLoading
                // again, with no other effect.
                if (sendType != 0) {
                    Loading.getLoading(context1).hideLoading();
                }
                // Without the activity there is no toast and no data callback, though the send
                // listener above has already been called.
                if (MainActivity.getInstance() == null) {
                    return;
                }
                if (result == ShereState.SUCCESS) {
                    switch (sendType) {
                        case 0x11:// 查找
                            Loading.getLoading(context1).hideLoading();
                            // Only type 0x11 checks isCloseToast; its failure toast below is
                            // always shown.
                            if (!isCloseToast) {
                                Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.looking_to_success), Toast.LENGTH_SHORT)
                                        .show();
                            }
                            break;
                        case 0x12:// 数据发送
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.send_a_success), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x13:// 请求数据载入
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.load_the_success), Toast.LENGTH_SHORT).show();
                            // Passes the type code, so one listener can tell a load result from a
                            // password or name change.
                            if (isLoadDataListener != null) {
                                isLoadDataListener.loadComplete(0x13, ShereState.SUCCESS);
                            }
                            break;
                        case 0x14:// 开机
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.boot_up_successfully), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x15:// 关机
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.shutdown_success), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x16:// 校时
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.when_the_school_success), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x17:// 修改密码
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.change_the_password_successfully), Toast.LENGTH_SHORT)
                                    .show();
                            if (isLoadDataListener != null) {
                                isLoadDataListener.loadComplete(0x17, ShereState.SUCCESS);
                            }
                            break;
                        case 0x18:// 修改名称
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.modify_the_name_success), Toast.LENGTH_SHORT).show();
                            if (isLoadDataListener != null) {
                                isLoadDataListener.loadComplete(0x18, ShereState.SUCCESS);
                            }
                            break;
                        case 0x19:// 发送电脑数据
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.send_computer_data_successfully), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x1a:// 升级固件
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.to_upgrade_the_firmware_successfully), Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        case 0x21:// 配置信道
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.set_channel_success), Toast.LENGTH_SHORT).show();
                            break;
                        // Does nothing; any hiding of the view was already done above for this
                        // nonzero type.
                        case 0x22:
                            break;
                        default:
                            break;
                    }
                } else {
                    // Covers both a thrown exception and a packet that ran out of retries; the
                    // switch cannot tell which one happened.
                    switch (sendType) {
                        case 0x11:// 查找
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.looking_to_erroe), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x12:// 数据发送
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.send_a_erroe), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x13:// 请求数据载入
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.load_the_erroe), Toast.LENGTH_SHORT).show();
                            // On failure this is the only data-listener call; 0x17 and 0x18 show
                            // their toast without calling the listener.
                            if (isLoadDataListener != null) {
                                isLoadDataListener.loadComplete(0x13, ShereState.ERROR);
                            }
                            break;
                        case 0x14:// 开机
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.boot_up_erroe), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x15:// 关机
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.shutdown_erroe), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x16:// 校时
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.when_the_school_erroe), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x17:// 修改密码
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.change_the_password_erroe), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x18:// 修改名称
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.modify_the_name_erroe), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x19:// 发送电脑数据
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.send_computer_data_erroe), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x1a:// 升级固件
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.to_upgrade_the_firmware_erroe), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x21:// 配置信道
                            Loading.getLoading(context1).hideLoading();
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.set_channel_failed), Toast.LENGTH_SHORT).show();
                            break;
                        case 0x22:

                            break;
                        // An unknown type gets the general send-failure toast, while on success an
                        // unknown type shows nothing.
                        default:
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.send_a_erroe), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }.execute(new String[]{});
    }
}
