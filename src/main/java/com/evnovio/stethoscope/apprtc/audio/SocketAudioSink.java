/*
 * Sends 16-bit PCM buffers as UDP datagrams of little-endian 32-bit floats to a set of
 * destinations. init opens a socket on a fixed local port, and write does nothing until it
 * succeeds. write hands conversion and sending to one background thread, so buffers go out in call
 * order without blocking the caller. Destinations can be added or removed while sending goes on,
 * because the copy-on-write set lets the worker iterate over a snapshot. release closes the
 * socket, and later writes then return at once.
 */
package com.evnovio.stethoscope.apprtc.audio;

import android.util.Log;

import com.evnovio.stethoscope.micnsd.SocketAddress;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketAudioSink implements IAudioSink {

    private static final String TAG = SocketAudioSink.class.getSimpleName();
    private final Set<SocketAddress> mDestination = new CopyOnWriteArraySet<>();
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private DatagramSocket mSocket;
    private static final int PORT = 54321;

    private boolean isInitialized;

    public SocketAudioSink(SocketAddress address) {
        mDestination.add(address);
    }

    @Override
    public synchronized boolean init(PcmFormat format) {

        // Repeated calls return true without opening a second socket on the same port.
        if(isInitialized)
            return true;

        try{
            // Datagram socket bound to the fixed local port
            mSocket = new DatagramSocket(PORT);

            isInitialized = true;

        } catch(IOException e) {
            Log.e(TAG, "Cannot init socket: " + e.getMessage());
            isInitialized = false;
        }

        return isInitialized;
    }

    @Override
    public synchronized void release() {
        if(isInitialized) {
            isInitialized = false;
            mSocket.disconnect();
            mSocket.close();
            mSocket = null;
        }
    }

    @Override
    public synchronized boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public void write(short[] buffer) {

        // The task sends through the socket of this call: a release before it runs only closes it.
        final DatagramSocket socket = mSocket;
        if(!isInitialized || socket == null)
            return;

        mExecutor.execute(() -> {

            // Each sample takes four bytes, so a 256-sample buffer becomes a 1024-byte payload.
            ByteBuffer bBuffer = ByteBuffer.allocate(buffer.length * 4).
                    order(ByteOrder.LITTLE_ENDIAN);

            for(short s : buffer) {
                // Dividing by 32767 maps 32767 to 1.0, and -32768 to about -1.00003.
                float flt = (1.0f * s) / (0x7FFF * 1.0f);
                bBuffer.putFloat(flt);
            }

            for(SocketAddress address : mDestination) {
                try {

                    // Every destination's packet shares the one byte array, which is filled once
                    // before this loop and left unchanged.
                    final DatagramPacket packet =
                            new DatagramPacket(bBuffer.array(),
                                    0, buffer.length * 4,
                                    InetAddress.getByName(address.ip),
                                    address.port);

                    socket.send(packet);

                } catch (IOException e) {
                    // A failed lookup or send skips only this destination.
                    Log.e(TAG, ""+e.getMessage());
                }
            }

        });
    }

    public void add(SocketAddress address) {
        mDestination.add(address);
    }

    /**
     * Returns whether any destination is left, so the caller can tell when the sink has no
     * receivers. Removing an absent address still reports the remaining set.
     */
    public boolean remove(SocketAddress address) {
        mDestination.remove(address);
        return mDestination.size() > 0;
    }
}
