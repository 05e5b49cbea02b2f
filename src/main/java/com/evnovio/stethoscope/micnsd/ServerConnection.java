/*
 * Runs a TCP server on a free port that pushes the audio format to each client and reports the UDP
 * addresses the clients send back. ServerThread accepts connections, and each accepted socket gets
 * a ReceivingThread. That thread first writes the format as one JSON line, then reads JSON lines
 * as SocketAddress values and passes each to the callback together with the format. pause and
 * resume broadcast a status line to every live client through one shared worker thread. tearDown
 * closes the clients, then the listening socket and the worker, and reports onStopped last.
 */
package com.evnovio.stethoscope.micnsd;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evnovio.stethoscope.gui.extended.ExtApplication;
import com.evnovio.stethoscope.micnsd.interfaces.IServerCallback;
import com.evnovio.stethoscope.models.MicFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ServerConnection {
    private static final String TAG = ServerConnection.class.getSimpleName();
    private MicServer mServer;
    private MicFormat mMicFormat;

    public ServerConnection(IServerCallback callback) {
        mServer = new MicServer(callback);
    }

    /**
     * The format is built once and cached, so every client gets the same value. It falls back to
     * 44100 when no AudioManager is available; otherwise it uses the device's output rate, for
     * example the property "48000" gives MicFormat(48000, 256).
     */
    public MicFormat micFormat() {
        if(mMicFormat == null) {
            final AudioManager am = (AudioManager) ExtApplication.Companion.getContext().getSystemService(Context.AUDIO_SERVICE);
            int sampleRate = 44100;
            if (am != null) {
                String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                sampleRate = Integer.parseInt(sampleRateStr);
            }
            mMicFormat = new MicFormat(sampleRate, 256);
        }
        return mMicFormat;
    }

    public void tearDown() {
        // An InterruptedException from joining the accept thread is only printed, so onStopped is
        // not reported in that case.
        try {
            mServer.tearDown();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int getLocalPort() {
        return mServer.getLocalPort();
    }


    public void resume() {
        mServer.resume();
    }

    public void pause() {
        mServer.pause();
    }

    // Server
    private class MicServer {
        private IServerCallback mCallback;
        private ServerThread mServerThread;
        private List<ReceivingThread> mClients;
        private ExecutorService mWorker;

        MicServer(IServerCallback callback) {
            // The single worker runs every pause and transmit write in submission order, off the
            // caller's thread.
            mWorker = Executors.newSingleThreadExecutor();
            // Client threads remove themselves while pause, resume or tearDown go through the list.
            mClients = new CopyOnWriteArrayList<>();
            this.mCallback = callback;
            mServerThread = new ServerThread();
            // Started right away, so the server begins listening as soon as ServerConnection is
            // constructed.
            mServerThread.start();
        }

        public int getLocalPort() {
            return mServerThread.getLocalPort();
        }

        public void pause() {
            for (ReceivingThread client : mClients)
                client.pause();
        }

        public void resume() {
            for (ReceivingThread client : mClients)
                client.transmit();
        }

        private synchronized void handleNewConnection(final Socket socket) {
            Log.d(TAG, "handleNewConnection being called.");
            // A null socket is ignored and no client is created for it.
            if (socket == null)
                return;
            // The constructor has already written the format line on this thread before the client
            // joins mClients, so that line comes before any status line.
            final ReceivingThread receiver = new ReceivingThread(socket, this);
            receiver.start();
            mClients.add(receiver);
        }

        /**
         * address is null if the client never sent a line that parsed.
         */
        public void onFinish(final ReceivingThread client, final SocketAddress address) {
            mClients.remove(client);
            mCallback.onRemovedClientUdp(address);
        }

        public void tearDown() throws InterruptedException {
            // Clients are closed first, and each one's finally block removes it from mClients and
            // reports its removal.
            if (mClients != null)
                for (ReceivingThread client : mClients)
                    client.tearDown();
            if (mServerThread != null) {
                // Closing the ServerSocket makes the blocked accept() throw, which ends run() so
                // that join() can return.
                mServerThread.tearDown();
                mServerThread.join();
            }
            // shutdown still lets queued status writes finish, but the executor rejects any later
            // submit.
            mWorker.shutdown();
            mCallback.onStopped();
        }

        class ServerThread extends Thread {
            private ServerSocket mServerSocket = null;

            /**
             * mServerSocket is assigned inside run(), so a port exists only after the thread has
             * bound it, which is signalled by onStarted.
             */
            public int getLocalPort() {
                return mServerSocket.getLocalPort();
            }

            public void run() {
                try {
                    // Port 0 asks the system for any free port.
                    mServerSocket = new ServerSocket(0);
                    mCallback.onStarted();
                    // accept() blocks, so the interrupt check alone cannot stop this loop;
                    // tearDown also closes the socket, which raises the IOException caught below.
                    while (!Thread.currentThread().isInterrupted()) {
                        Log.d(TAG, "ServerSocket Created, awaiting connection");
                        handleNewConnection(mServerSocket.accept());
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error creating ServerSocket: ", e);
                    e.printStackTrace();
                }
                Log.e(TAG, getClass().getSimpleName() + " END");
            }

            public void tearDown() {
                interrupt();
                try {
                    if (mServerSocket != null && !mServerSocket.isClosed()) {
                        mServerSocket.close();
                        mServerSocket = null;
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "Error closing ServerSocket: ", ex);
                }
            }
        }

        class ReceivingThread extends Thread {
            private final Socket mSocket;
            private final MicServer mListener;
            private SocketAddress udpAddress;

            public ReceivingThread(Socket socket, MicServer listener) {
                mListener = listener;
                mSocket = socket;
                sendMessage(socket, new Gson().toJson(micFormat()));
            }

            public void run() {
                // The loop ends on end of stream (the client closed), on an interrupt, or on an
                // IOException such as the socket being closed by tearDown.
                try (BufferedReader input = new BufferedReader(new InputStreamReader(mSocket.getInputStream()))) {
                    while (!Thread.currentThread().isInterrupted()) {
                        String messageStr = input.readLine();
                        if (messageStr != null) {
                            handleMessage(messageStr);
                        } else {
                            break;
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Server loop error: ", e);
                } finally {
                    Log.e(TAG, "Server FINALLY");
                    // The socket is closed and the client deregistered on every exit path;
                    // tearDown skips the close if the socket is already closed.
                    tearDown();
                    mListener.onFinish(this, udpAddress);
                    Log.e(TAG, getClass().getSimpleName() + " END");
                }
            }

            private synchronized void handleMessage(String message) {
                Log.e(TAG, "handleMessage: " + message);
                try {
                    // Each valid line overwrites udpAddress and reports it again, so a repeated
                    // line reports the same client twice. Malformed JSON is logged and the
                    // connection stays open.
                    udpAddress = new Gson().fromJson(message, SocketAddress.class);
                    mCallback.onClientUdp(udpAddress, micFormat());
                } catch (JsonSyntaxException j) {
                    Log.e(TAG, "Error message: " + j.getMessage());
                }
            }

            public void pause() {
                mWorker.submit(() -> {
                    // Gson writes the public field, so the peer receives the line
                    // {"status":"pause"}.
                    sendMessage(mSocket, new Gson().toJson(new Status("pause")));
                });
            }

            public void transmit() {
                mWorker.submit(() -> {
                    sendMessage(mSocket, new Gson().toJson(new Status("transmit")));
                });
            }

            public void tearDown() {
                interrupt();
                try {
                    if (!mSocket.isClosed()) {
                        mSocket.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error when closing socket.");
                }
            }

            private void sendMessage(final Socket socket, final String message) {
                Log.d(TAG, "MicServerConnection_sendMessage: " + message);

                try {
                    // The newline frames each JSON message so the peer can read it line by line.
                    final String messageStr = message + "\n";
                    socket.getOutputStream().write(messageStr.getBytes());
                    socket.getOutputStream().flush();
                } catch (UnknownHostException e) {
                    Log.d(TAG, "Unknown Host", e);
                } catch (IOException e) {
                    Log.d(TAG, "I/O Exception", e);
                } catch (Exception e) {
                    // Every failure is logged and swallowed, so one dead client does not break a
                    // broadcast to the others.
                    Log.d(TAG, "Exception", e);
                }
            }

        }

    }
}
