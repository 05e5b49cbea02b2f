/*
 * Sound stage for the player that turns 256-sample mono blocks into 512-sample interleaved stereo.
 * configure accepts only mono input, switches the same Format object to two channels, and sets up
 * the stethoscope processor from MediaManager with the current mode, system volume and output
 * gain. While active, process sends each block to that processor and checks that it returns 512
 * samples. When inactive, process copies each input sample into both channels. reset puts a
 * configured format back to 44100 Hz mono.
 */
package com.evnovio.stethoscope.ndk.player;

import com.evnovio.player.Format;
import com.evnovio.player.audioprocessors.ISoundProcessor;
import com.evnovio.stethoscope.gui.extended.ExtApplication;
import com.evnovio.stethoscope.models.StethoscopeSettings;
import com.evnovio.stethoscope.ndk.IStethoscopeProcessor;
import com.evnovio.stethoscope.ndk.MediaManager;

import java.util.Objects;

public class StethoscopeProcessor implements ISoundProcessor
{
    private static final int FRAMES_COUNT = 256;
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    private static final int STEREO_SAMPLES_COUNT = 512;

    private Format mFormat;
    private IStethoscopeProcessor mProcessor = MediaManager.INSTANCE.getStethoscopeProcessor();
    private StethoscopeSettings mSettings = ExtApplication.Companion.getStethoscopeSettings();

    private boolean mIsActive;

    public StethoscopeProcessor()
    {
        mIsActive = true;
    }

    @Override
    public short[] process(short[] buffer, Format format)
    {
        // The block size is fixed: any other length throws instead of being split or padded.
        if (buffer.length != FRAMES_COUNT) {
            throw new IllegalStateException("Buffer must be " + FRAMES_COUNT + ", but equal " + buffer.length);
        }
        if (mIsActive) {
            short[] stereo = internalProcess(buffer);
            Objects.requireNonNull(stereo);
            // The processor's output must be exactly two samples per input frame, 2 × 256 = 512.
            if (stereo.length != STEREO_SAMPLES_COUNT) {
                throw new IllegalStateException("Assume stereo with " + STEREO_SAMPLES_COUNT + " samples but passed " + stereo.length);
            }
            return stereo;
        } else {
            short[] stereo = new short[STEREO_SAMPLES_COUNT];
            // Bypass path: input [a, b, c, ...] becomes [a, a, b, b, c, c, ...], with the left and
            // right channels identical.
            for (int i = 0; i < FRAMES_COUNT; i++) {
                stereo[i * 2] = buffer[i];
                stereo[i * 2 + 1] = buffer[i];
            }
            return stereo;
        }
    }

    @Override
    public Format configure(Format inputFormat)
    {
        mFormat = inputFormat;
        if (mFormat.getChannelCount() != 1) {
            throw new IllegalStateException("Wrong channel count " + mFormat.getChannelCount());
        }
        // Mutates the caller's Format object and returns that same object, so the player sees
        // stereo output.
        mFormat.setChannelCount(2);

        // Each configure applies the current mode, system volume and output gain afresh.
        mProcessor = MediaManager.INSTANCE.getStethoscopeProcessor();
        mProcessor.configure(mFormat.getSampleRate(), 1);
        mProcessor.setMode(mSettings.getMode());
        mProcessor.setSysVol(ExtApplication.Companion.getAudioSystem().getVolume());
        mProcessor.setOutGain(mSettings.getOutputGain());
        return mFormat;
    }

    @Override
    public Format getFormat()
    {
        return mFormat;
    }

    public void reset()
    {
        // Before any configure call mFormat is null and reset does nothing.
        if (mFormat != null) {
            mFormat.setSampleRate(DEFAULT_SAMPLE_RATE);
            mFormat.setChannelCount(1);
        }
    }

    public void setActive(boolean active)
    {
        mIsActive = active;
    }

    private short[] internalProcess(short[] buffer)
    {
        return mProcessor.process(buffer);
    }
}
