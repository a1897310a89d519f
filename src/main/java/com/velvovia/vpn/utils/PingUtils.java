package com.velvovia.vpn.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class PingUtils {
    private static final int PORT = 80;

    /**
     * Times count TCP connects to the host's web port (one round trip each, and no root needed)
     * and returns the average in ms of those that answered, or -1 when none did. Blocks: call it
     * off the main thread.
     */
    public static float ping(int count, int timeoutSeconds, String host) {
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return -1;
        }
        long totalNanos = 0;
        int answered = 0;
        for (int i = 0; i < count; i++) {
            Socket socket = new Socket();
            long start = System.nanoTime();
            try {
                socket.connect(new InetSocketAddress(address, PORT), timeoutSeconds * 1000);
                totalNanos += System.nanoTime() - start;
                answered++;
            } catch (IOException ignore) {
            } finally {
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
            }
        }
        return answered == 0 ? -1 : totalNanos / 1e6f / answered;
    }
}
