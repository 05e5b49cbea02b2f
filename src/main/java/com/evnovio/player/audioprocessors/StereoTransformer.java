package com.evnovio.player.audioprocessors;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evnovio.player.Format;

/**
 * configure switches the format to two channels, which the playback track is made for. process
 * ignores the format and hands the samples to native code.
 */
public class StereoTransformer implements ISoundProcessor {
    private Format mMediaFormat;

    public StereoTransformer() {
        // Repeated loads of the same library in one class loader are no-ops.
        System.loadLibrary("player");
    }

    @Override
    public short[] process(@NonNull short[] buffer, @Nullable Format format) {
        return doubleChannel(buffer);
    }

    @Override
    public Format configure(@Nullable Format format) {
        this.mMediaFormat = format;
        mMediaFormat.setChannelCount(2);
        return mMediaFormat;
    }

    @Nullable
    @Override
    public Format getFormat() {
        return mMediaFormat;
    }

    private native short[] doubleChannel(short[] buffer);
}
