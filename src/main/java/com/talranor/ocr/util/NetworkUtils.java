package com.talranor.ocr.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网络检查
 */
public class NetworkUtils {

    // 登录服务器
    private static final String HOST = "api.campus-service.example";
    private static final int PORT = 443;
    private static final int TIMEOUT = 1500;

    /**
     * 登录服务器能连通时返回true，任何失败返回false
     */
    public static boolean isAvailableByPing() {
        final AtomicBoolean available = new AtomicBoolean(false);
        // Callers are on the UI thread, where Android forbids network calls, so the check runs on
        // its own thread and is waited for at most twice the timeout (DNS included).
        Thread thread = new Thread() {
            @Override
            public void run() {
                available.set(ping());
            }
        };
        thread.start();
        try {
            thread.join(TIMEOUT * 2);
        } catch (InterruptedException e) {
            return false;
        }
        return available.get();
    }

    // A TCP connect to the https port: ICMP needs privileges an app does not have.
    private static boolean ping() {
        Socket socket = new Socket();
        try {
            InetAddress address = InetAddress.getByName(HOST);
            socket.connect(new InetSocketAddress(address, PORT), TIMEOUT);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
