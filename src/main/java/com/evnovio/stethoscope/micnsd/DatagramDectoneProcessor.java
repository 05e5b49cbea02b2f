/*
 * Turns blocks of 256 mono samples into 512 interleaved stereo samples. When active, a block goes
 * through the shared stethoscope processor. configure sets that processor up with the input sample
 * rate, one channel, and the current mode, system volume and output gain. When inactive, each
 * sample is copied to both channels.
 */
package com.evnovio.stethoscope.micnsd;

import com.evnovio.stethoscope.apprtc.audio.PcmFormat;
import com.evnovio.stethoscope.gui.extended.ExtApplication;
import com.evnovio.stethoscope.models.StethoscopeSettings;
import com.evnovio.stethoscope.ndk.IStethoscopeProcessor;
import com.evnovio.stethoscope.ndk.MediaManager;

import java.util.Objects;

public class DatagramDectoneProcessor {

    private static final int CHANNELS = 1;
    private static final int FRAMES_COUNT = 256;
    private static final int STEREO_SAMPLES_COUNT = FRAMES_COUNT * 2;

    private boolean mIsActive = true;
    private PcmFormat mFormat;
    private IStethoscopeProcessor mProcessor;
    private StethoscopeSettings mSettings;

    public DatagramDectoneProcessor() {
        mProcessor = MediaManager.INSTANCE.getStethoscopeProcessor();
        mSettings = StethoscopeSettings.INSTANCE;
    }

    public short[] process(short[] samples) {
        // Any other length, such as 512, is rejected before processing.
        if(samples.length != FRAMES_COUNT)
            throw new IllegalArgumentException();

        if(!mIsActive) {
            short[] result = new short[STEREO_SAMPLES_COUNT];
            for(int i = 0; i < FRAMES_COUNT; i++) {
                // An input of [a, b, …] becomes [a, a, b, b, …].
                int sampleN = i * 2;
                result[sampleN] = samples[i];
                result[sampleN+1] = samples[i];
            }

            return result;
        } else {
            short[] result = internalProcess(samples);
            Objects.requireNonNull(result);

            // The processor's output must already be stereo for the same 256 frames, and anything
            // else stops here rather than reaching the sink.
            if(result.length != STEREO_SAMPLES_COUNT)
                throw new IllegalStateException("Assume stereo with " + STEREO_SAMPLES_COUNT + " samples but passed " + result.length);

            return result;
        }
    }

    public void reset() {
    }

    public PcmFormat configure(PcmFormat pcmFormat) {
        // The reported format is always two channels at the input rate, while the processor itself
        // is configured with one input channel.
        mFormat = new PcmFormat(pcmFormat.sampleRate, 2);

        // The processor is fetched again so the settings land on the instance that is current when
        // configure runs.
        mProcessor = MediaManager.INSTANCE.getStethoscopeProcessor();
        mProcessor.configure(mFormat.sampleRate, CHANNELS);
        mProcessor.setMode(mSettings.getMode());
        mProcessor.setSysVol(ExtApplication.Companion.getAudioSystem().getVolume());
        mProcessor.setOutGain(mSettings.getOutputGain());

        return mFormat;
    }

    public PcmFormat getFormat() {
        return mFormat;
    }

    public void setActive(boolean active) {
        mIsActive = active;
    }


    private short[] internalProcess(short[] samples) {
        return mProcessor.process(samples);
    }

}
