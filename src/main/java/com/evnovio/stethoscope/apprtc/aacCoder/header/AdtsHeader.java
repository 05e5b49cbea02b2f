package com.evnovio.stethoscope.apprtc.aacCoder.header;

import com.evnovio.stethoscope.apprtc.aacCoder.AACFormat;

import java.nio.ByteBuffer;

/**
 * The 7-byte ADTS header without CRC: syncword 0xFFF, MPEG-4, layer 0, then profile (object type
 * - 1), sampling frequency index, channel configuration and the frame length, which counts the
 * header too.
 */
public class AdtsHeader {
    public static final int SIZE = 7;

    private final int mObjectType;
    private final int mSampleRateInd;
    private final int mChanConfig;
    private final int mFrameLength;

    public AdtsHeader(int objectType, int sampleRateInd, int chanConfig, int frameLength) {
        mObjectType = objectType;
        mSampleRateInd = sampleRateInd;
        mChanConfig = chanConfig;
        mFrameLength = frameLength;
    }

    /**
     * True when a whole header fits from offset and it starts with the syncword and layer 0.
     */
    public static boolean isHead(byte[] data, int offset) {
        return data.length - offset >= SIZE
                && (data[offset] & 0xFF) == 0xFF
                && (data[offset + 1] & 0xF6) == 0xF0;
    }

    /**
     * Reads the header at the buffer's position and moves the position past it.
     */
    public static AdtsHeader read(ByteBuffer buffer) {
        int[] b = new int[SIZE];
        for (int i = 0; i < SIZE; i++) {
            b[i] = buffer.get() & 0xFF;
        }
        int objectType = (b[2] >> 6) + 1;
        int sampleRateInd = (b[2] >> 2) & 0x0F;
        int chanConfig = ((b[2] & 0x01) << 2) | (b[3] >> 6);
        int frameLength = ((b[3] & 0x03) << 11) | (b[4] << 3) | (b[5] >> 5);
        return new AdtsHeader(objectType, sampleRateInd, chanConfig, frameLength);
    }

    /**
     * Writes the header at the buffer's position; buffer fullness 0x7FF, one raw data block.
     */
    public void write(ByteBuffer buffer) {
        buffer.put((byte) 0xFF);
        buffer.put((byte) 0xF1);
        buffer.put((byte) (((mObjectType - 1) << 6) | (mSampleRateInd << 2) | (mChanConfig >> 2)));
        buffer.put((byte) (((mChanConfig & 0x03) << 6) | (mFrameLength >> 11)));
        buffer.put((byte) (mFrameLength >> 3));
        buffer.put((byte) (((mFrameLength & 0x07) << 5) | 0x1F));
        buffer.put((byte) 0xFC);
    }

    public int getObjectType() {
        return mObjectType;
    }

    public int getSampleRate() {
        return AACFormat.AAC_SAMPLE_RATES[mSampleRateInd];
    }

    public int getChanConfig() {
        return mChanConfig;
    }
}
