/*
 * Sends each log message as a UDP datagram to a fixed host and port, away from the caller's
 * thread. log() queues the message on a Handler bound to its own HandlerThread. WriteHandler
 * resolves the host and opens the socket on the first message it handles, then reuses both for
 * later sends. addUdpLogger plugs this strategy into Logger through a DiskLogAdapter with a
 * CsvFormatStrategy, so each datagram carries one formatted line.
 */
package com.jalbelix.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.LogStrategy;
import com.orhanobut.logger.Logger;

import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpLogStrategy implements LogStrategy {

    private final Handler handler;

    public UdpLogStrategy(String serverHostname, int serverPort) {
        // A single background looper handles every send, so datagrams leave in the order log()
        // queued them.
        HandlerThread ht = new HandlerThread("AndroidFileLogger." );
        ht.start();
        handler = new UdpLogStrategy.WriteHandler(ht.getLooper(), serverHostname, serverPort );
    }

    @SuppressWarnings("checkstyle:EmptyLineSeparator")
    @Override public void log( int level, String tag, String message ) {
        // The level travels in msg.what and the text in msg.obj; the tag is not forwarded, and
        // handleMessage reads only obj.
        handler.sendMessage( handler.obtainMessage( level, message ) );
    }

    static class WriteHandler extends Handler {

        String serverHostname;
        int serverPort;
        /**
         * Resolved together with clientSocket on first use and kept for all later packets.
         */
        InetAddress serverAddress = null;
        DatagramSocket clientSocket;

        @SuppressWarnings("checkstyle:EmptyLineSeparator")
        WriteHandler( Looper looper, String serverHostname, int serverPort  ) {
            super( looper );
            this.serverHostname = serverHostname;
            this.serverPort = serverPort;
        }

        @SuppressWarnings("checkstyle:EmptyLineSeparator")
        @Override public void handleMessage( Message msg ) {
            String content = (String) msg.obj;
            send(content);
        }

        @SuppressWarnings("checkstyle:EmptyLineSeparator")
        private void writeLog( FileWriter fileWriter, String content ) throws IOException {
            send(content);
        }

        /**
         * Both arguments are ignored. If resolution or socket creation throws, the trace is
         * printed and clientSocket stays null, so the next send tries again.
         */
        @SuppressWarnings("checkstyle:EmptyLineSeparator")
        private DatagramSocket getLogFile( String folderName, String fileName ) {

            if (clientSocket == null) {
                try {
                    serverAddress = InetAddress.getByName(serverHostname);
                    clientSocket = new DatagramSocket();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return clientSocket;
        }

        public void send(String log) {
            DatagramSocket clientSocket = getLogFile(null, null);

            // 将数据放到缓冲区中
            byte[] sendBuf = log.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, serverAddress, serverPort);

            // Any exception from sending is discarded, so logging never throws on the handler
            // thread.
            try {
                clientSocket.send(sendPacket);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each call adds another adapter with its own thread, so calling twice sends every line twice.
     */
    public static void addUdpLogger() {
        Logger.addLogAdapter(new DiskLogAdapter(CsvFormatStrategy.newBuilder()
                .logStrategy(new UdpLogStrategy("192.168.85.21", 9876))
                .build()));
    }
}
