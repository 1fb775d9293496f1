/*
 * Starts a python3 process, either stubs/card.py as a card or python's http.server over
 * stubs/config, on a port found free on this machine. The constructor blocks until that port
 * accepts connections and gives up after 10 seconds. A daemon thread reads the process's merged
 * output and queues each line that starts with "cmd". nextFrame hands those lines out in arrival
 * order, and close ends the process.
 */
package com.example.zh_android.ui;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs a stand-in from stubs/ on a free port of this machine and collects the frames it prints. */
class Stub implements Closeable {

    final int port;
    private final Process process;
    /**
     * The reader thread fills this queue and nextFrame drains it; a blocking queue lets the two
     * threads share it.
     */
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

    static Stub card(String model, String version, String passwordTag) throws Exception {
        // A splitMs of "0" puts no delay between the two pieces of each reply.
        return card(model, version, passwordTag, "0");
    }

    /** A card that sends each reply in two pieces, splitMs apart. */
    static Stub card(String model, String version, String passwordTag, String splitMs) throws Exception {
        return new Stub("python3", "stubs/card.py", "PORT", model, version, passwordTag, splitMs);
    }

    static Stub config() throws Exception {
        // The server is bound to loopback and serves stubs/config, so "/ZH_WIFI_Config.xml" maps
        // to stubs/config/ZH_WIFI_Config.xml.
        return new Stub("python3", "-m", "http.server", "PORT", "--bind", "127.0.0.1", "--directory", "stubs/config");
    }

    private Stub(String... command) throws Exception {
        // The socket is opened on port 0 only to learn a free port number, and it is closed at
        // once so the child process can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        for (int i = 0; i < command.length; i++) {
            // Every "PORT" placeholder in the arguments is replaced in place; for example, "PORT"
            // becomes "54321" if that port was picked.
            command[i] = command[i].replace("PORT", String.valueOf(port));
        }
        // Merging stderr into stdout lets one reader drain both streams.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.startsWith("cmd")) {
                        frames.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // As a daemon, the reader never keeps the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // A connection is tried every 50 ms; once 10 seconds have passed, the last connection
        // failure is rethrown.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(50)) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** The next frame the card received, as it printed it, or null when none comes. */
    String nextFrame() throws InterruptedException {
        // poll waits up to five seconds and then returns null, which lets tests show that no
        // further frame was sent.
        return frames.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
