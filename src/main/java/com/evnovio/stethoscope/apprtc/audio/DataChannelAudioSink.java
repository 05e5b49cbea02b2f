/*
 * PCM blocks passed to write are given to an ADTSStreamEncoder that init builds, and each ADTS
 * frame it reports is sent over the peer connection's data channel. PCM is only encoded while the
 * channel is open. Init must run before write, and release ends the encoder stream and frees the
 * encoder. Init and release are synchronized and guarded by isInitialized.
 */
package com.evnovio.stethoscope.apprtc.audio;

import android.util.Log;

import com.evnovio.stethoscope.apprtc.aacCoder.AACFormat;
import com.evnovio.stethoscope.apprtc.aacCoder.ADTSStreamEncoder;
import com.evnovio.stethoscope.apprtc.client.PeerConnectionClient;

/**
 * Take pcm audio from some source, encode to aac ADTS and write to data channel
 */
public class DataChannelAudioSink implements IAudioSink {
    private static final String TAG = DataChannelAudioSink.class.getSimpleName();
    private final PeerConnectionClient mConnection;
    private ADTSStreamEncoder mEncoder;
    private PcmFormat mFormat;
    private boolean isInitialized;

    public DataChannelAudioSink(PeerConnectionClient connection) {
        this.mConnection = connection;
    }

    @Override
    public void write(short[] pcmAudio) {
        // While the data channel is closed, incoming PCM is discarded rather than queued.
        if (mConnection.isDataChannelOpened()) {
            mEncoder.encode(pcmAudio);
        }
    }

    @Override
    public synchronized boolean init(PcmFormat format) {
        if (isInitialized) {
            return true;
        }

        mFormat = format;
        // The encoder format uses AAC LC and the PCM sample rate with the fixed values 1 and
        // 320_000, so the channel count of the PCM format is not passed on here.
        AACFormat aacFormat = new AACFormat(AACFormat.LC, mFormat.sampleRate, 1, 320_000);
        mEncoder = new ADTSStreamEncoder(new ADTSStreamEncoder.IListener() {
            @Override
            public void onEncoded(byte[] buffer) {
                // The channel state is checked again for each frame, because it can change after
                // the PCM was accepted in write.
                if (mConnection.isDataChannelOpened()) {
                    mConnection.sendDataToChannel(buffer);
                } else {
                    Log.e(TAG, "Wtf, DataChannel is not opened yet! Adts will be lost!");
                }
            }

            @Override
            public void onEndOfStream() {
                release();
            }
        }, aacFormat);
        isInitialized = true;
        return true;
    }

    @Override
    public synchronized void release() {
        // The flag makes repeated release calls no-ops, and init can build a new encoder
        // afterwards.
        if (isInitialized) {
            mEncoder.setEndOfStream();
            mEncoder.release();
            isInitialized = false;
        }
    }

    @Override
    public synchronized boolean isInitialized() {
        return isInitialized;
    }
}
