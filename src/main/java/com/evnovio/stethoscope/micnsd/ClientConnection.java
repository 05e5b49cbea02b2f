/*
 * Keeps at most one TCP client to a server and replaces any earlier one on each connectToServer. A
 * receiving thread connects, reports onServerConnected, reads newline-terminated JSON lines and
 * hands each one to handleMessage, which reports either a stream format or a pause or resume to
 * the callback. Outgoing messages are queued on a single-thread executor and written to the same
 * socket, so they leave in call order and off the caller's thread. When the loop ends the socket
 * is closed, and the callback gets onServerClosed after a requested teardown and onConnectionError
 * otherwise.
 */
package com.evnovio.stethoscope.micnsd;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evnovio.stethoscope.micnsd.interfaces.IClientCallback;
import com.evnovio.stethoscope.models.MicFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ClientConnection {

    private static final String TAG = ClientConnection.class.getSimpleName();
    private MicClient mClient;
    private IClientCallback mCallback;

    public ClientConnection(IClientCallback callback) {
        tearDown();
        mCallback = callback;
    }

    public void tearDown() {
        if(mClient != null)
            mClient.tearDown();
    }

    public void connectToServer(InetAddress address, int port) {
        // The previous client is fully stopped, with its thread joined, before the new one starts.
        tearDown();

        mClient = new MicClient(address, port);
    }

    public void sendMessage(String msg) {
        if(mClient == null)
            throw new IllegalStateException("MicClient is NULL");

        // This throws IllegalStateException if connectToServer has not yet been called.
        mClient.mRecThread.sendMessage(msg);
    }

    /**
     * Runs on the receiving thread. Each line is parsed twice: a MicFormat with positive
     * sampleRate and bufferSize wins. Otherwise the status must be "pause" or "transmit", and any
     * other line (an empty one too) throws out of the receive loop, which then reports a connection
     * error.
     */
    public synchronized void handleMessage(String msg) {
        MicFormat format = new Gson().fromJson(msg, MicFormat.class);
        Status parsedStatus = new Gson().fromJson(msg, Status.class);
        final String status = parsedStatus != null ? parsedStatus.status : null;

        // Both parses run on every line, so a line with positive sampleRate and bufferSize counts
        // as a format even if it also carries a status.
        if(format != null && format.sampleRate > 0 && format.bufferSize > 0) {
            mCallback.onMicServer(format);
        } else if(status == null || !(status.equals("pause") || status.equals("transmit"))) {
            throw new IllegalArgumentException("Unknown message: " + msg);
        } else {
            if(status.equals("pause"))
                mCallback.onServerPaused();
            else
                mCallback.onServerResumed();
        }
    }


    private class MicClient {
        private InetAddress mAddress;
        private int mPort;
        private ExecutorService mSender = Executors.newSingleThreadExecutor();
        private ReceivingThread mRecThread;
        private volatile boolean mCalledToClose = false;

        public MicClient(InetAddress address, int port) {

            Log.d(TAG, "Creating MicClient");
            this.mAddress = address;
            this.mPort = port;

            mRecThread = new ReceivingThread();
            mRecThread.start();
        }

        public void tearDown() {
            // The flag is set first so that the receiving thread, once woken, reports
            // onServerClosed instead of onConnectionError. Being volatile makes the write visible
            // to that thread.
            this.mCalledToClose = true;

            try {
                // Closing the socket unblocks a pending connect or readLine. join then waits until
                // run has returned, including its final callback.
                mRecThread.tearDown();
                mRecThread.join();
                mSender.shutdown();
            } catch (IOException | InterruptedException e) {
                Log.e(TAG, "Error when closing server socket.");
            }
        }

        class ReceivingThread extends Thread {

            // Made before connecting, so a teardown can close it while it still connects.
            private final Socket mSocket = new Socket();

            @Override
            public void run() {
                // try-with-resources closes the socket however the connect or the reading ends.
                try (Socket socket = mSocket) {
                    socket.connect(new InetSocketAddress(mAddress, mPort));
                    try (BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {

                        mCallback.onServerConnected();
                        // The loop ends on end of stream (null line), an IOException such as the
                        // socket closing, a line handleMessage rejects, or an interrupt.
                        while(!Thread.currentThread().isInterrupted()) {
                            String message = input.readLine();
                            if (message == null)
                                break;

                            handleMessage(message);
                        }
                    }
                } catch (IOException | IllegalArgumentException | JsonSyntaxException e) {
                    Log.e(TAG, "Client loop error: ", e);
                } finally {
                    try {
                        // This calls ReceivingThread's own tearDown, which closes the socket if it
                        // is still open.
                        tearDown();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Log.e(TAG, getClass().getSimpleName() + " END");
                // mCalledToClose is set only by MicClient.tearDown, so any other way the loop ends
                // counts as an error.
                if(mCalledToClose)
                    mCallback.onServerClosed();
                else
                    mCallback.onConnectionError();
            }

            public void sendMessage(String msg) {
                // The newline frames the message to match the line-based reading that the
                // receiving loop does.
                final String message = msg + "\n";

                mSender.execute(() -> {
                    try {
                        // This writes through the socket directly. Before connect completes,
                        // getOutputStream throws an IOException, which is only logged.
                        this.mSocket.getOutputStream().write(message.getBytes());
                        this.mSocket.getOutputStream().flush();
                    } catch (UnknownHostException e) {
                        Log.d(TAG, "Unknown Host", e);
                    } catch (IOException e) {
                        Log.d(TAG, "I/O Exception", e);
                    } catch (Exception e){
                        Log.d(TAG, "Exception", e);
                    }
                });
            }

            public void tearDown() throws IOException {
                // The interrupt alone cannot stop a blocking readLine, but closing the socket
                // does.
                interrupt();

                if(!mSocket.isClosed()) {
                    mSocket.close();
                }
            }

        }
    }
}
