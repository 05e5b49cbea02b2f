/*
 * Receives UDP datagrams of little-endian floats on a system-chosen port and turns each one into
 * 256 16-bit samples for a listener. init opens the socket and starts one receive thread.
 * getAddress reports that port together with the Wi-Fi IP so a sender can be pointed at it, and it
 * needs init first. The thread keeps receiving while running but converts and delivers only while
 * resumed, so pause drops packets instead of queuing them. release stops the loop and closes the
 * socket, which unblocks a pending receive.
 */
package com.evnovio.stethoscope.apprtc.audio;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.evnovio.stethoscope.gui.extended.ExtApplication;
import com.evnovio.stethoscope.micnsd.SocketAddress;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SocketAudioSource implements IAudioSource {

    private static final String TAG = SocketAudioSource.class.getSimpleName();
    private static final int FRAMES = 256;

    private PcmFormat mFormat;
    private DatagramSocket mSocket;
    private volatile boolean isRunning;
    private volatile boolean isResumed;

    private IAudioSource.IListener mAudioListener;

    private Thread mThread;
    /**
     * These arrays are reused for every packet, so the listener always gets the same shorts array,
     * overwritten by the next datagram. Datagrams longer than 1024 bytes are cut to the buffer
     * length.
     */
    private byte[] buf = new byte[FRAMES * 4];
    private short[] shorts = new short[FRAMES];
    private float[] fromServer = new float[FRAMES];
    private DatagramPacket mPacket;

    public SocketAudioSource() {
        mPacket = new DatagramPacket(buf, buf.length);
    }

    private float clamp(float x) {

        if(x > 1f) {
            x = 1f;
        } else if(x < -1f) {
            x = -1f;
        } else if(Float.isNaN(x)) {
            x = 0;
        }

        return x;
    }

    /**
     * Only the received length is read; samples past it become 0 rather than keep older values.
     */
    private void convertFloatArray(byte[] data, int length, float[] dst) {

        ByteBuffer bBuf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        // A 400-byte packet fills 100 samples, and the fill zeroes indexes 100 to 255. Trailing
        // bytes that don't make a whole float are ignored.
        bBuf.asFloatBuffer().get(dst, 0, length / 4);
        Arrays.fill(dst, length / 4, dst.length, 0f);

    }

    private void convert(byte[] data, int length) {

        convertFloatArray(data, length, fromServer);

        for(int i=0;i<fromServer.length;i++) {

            // Scaling by 32767 truncates toward zero: 0.5 gives 16383.5, stored as 16383.
            shorts[i] = (short) (clamp(fromServer[i]) * 0x7fff);

        }

    }

    @Override
    public synchronized boolean init(PcmFormat format, IListener listener) {

        // The listener and format are replaced even when init then returns false.
        mAudioListener = listener;
        mFormat = format;

        // Release leaves the socket and thread fields set, so a released instance cannot be
        // started again.
        if(mSocket != null || mThread != null || isRunning)
            return false;

        try {
            mSocket = new DatagramSocket();
            // Set before the thread starts, so a release right after init is not undone by it.
            isRunning = true;
            mThread = new Thread(() -> {

                while (isRunning) {
                    try {
                        mSocket.receive(mPacket);

                        if (isResumed) {
                            convert(mPacket.getData(), mPacket.getLength());
                            mAudioListener.onAudioReady(shorts, mFormat);
                        }
                    } catch (IOException e) {
                        // A receive failure, including the one raised when release closes the
                        // socket, is printed, and then the loop re-checks isRunning.
                        e.printStackTrace();
                    }
                }
            });

            mThread.start();

        } catch (SocketException e) {
            // Without a socket there is nothing to receive.
            return false;
        }

        return true;
    }

    @Override
    public void release() {
        isRunning = false;

        if(mSocket != null)
            mSocket.close();
    }

    @Override
    public synchronized void resume() {
        isResumed = true;
    }

    @Override
    public synchronized void pause() {
        isResumed = false;
    }

    public SocketAddress getAddress() {

        WifiManager wm = (WifiManager)ExtApplication.Companion.getContext().getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            throw new NullPointerException("Cannot get WiFiManager!");
        }
        WifiInfo wi = wm.getConnectionInfo();

        // The port is the one the system picked for the socket created in init.
        return new SocketAddress(mSocket.getLocalPort(),
                Formatter.formatIpAddress(wi.getIpAddress()));
    }
}
