/*
 * Holds validated AAC codec settings: object profile, sample rate with its table index, channel
 * count and bit rate. The constructor throws on any value it rejects, so a built instance holds
 * mono or stereo, a bit rate in 64000..320000 and a rate found in AAC_SAMPLE_RATES. The IntDef
 * annotations only guide compile-time checks, and profile has no run-time check.
 */
package com.evnovio.stethoscope.apprtc.aacCoder;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AACFormat {
    public final int profile;
    public final int sampleRate;
    public final int sampleRateInd;
    public final int channels;
    public final int bitRate;

    public AACFormat(@ObjectProfile int profile, @SampleRate int sampleRate, int channels, int bitRate) {
        this.profile = profile;
        this.sampleRate = sampleRate;
        // The index is looked up first, so an unknown rate fails with IllegalStateException before
        // channels or bit rate are checked. For example, 44100 gives index 4.
        this.sampleRateInd = findInd(sampleRate);

        if (channels == 1 || channels == 2) {
            this.channels = channels;
        } else {
            throw new IllegalArgumentException("Only mono and stereo supported");
        }

        // Both ends are included: 64000 and 320000 pass, while 32000 throws.
        if (bitRate >= 64000 && bitRate <= 320000) {
            this.bitRate = bitRate;
        } else {
            throw new IllegalArgumentException("Bit rate must be in range [64000..320000], but current == " + bitRate);
        }
    }

    private int findInd(int sampleRate) {
        for (int i = 0; i < AAC_SAMPLE_RATES.length; i++) {
            if (AAC_SAMPLE_RATES[i] == sampleRate) {
                return i;
            }
        }
        throw new IllegalStateException("Wtf, why sampleRateInd was not found? SampleRate == " + sampleRate);
    }


    @Override
    public String toString() {
        return "AACFormat{" +
                "profile=" + profile +
                ", sampleRate=" + sampleRate +
                ", sampleRateInd=" + sampleRateInd +
                ", channels=" + channels +
                ", bitRate=" + bitRate +
                '}';
    }

    /**
     * sampleRateInd is the position in this array, so reordering it changes every index; 96000 is
     * index 0 and 7350 is index 12.
     */
    public static final int[] AAC_SAMPLE_RATES = new int[]{
            96000, 88200,
            64000, 48000, 44100, 32000,
            24000, 22050, 16000, 12000, 11025,
            8000, 7350
    };

    /**
     * With SOURCE retention the annotation serves lint only and does not exist at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            SR_96000, SR_88200, SR_64000,
            SR_48000, SR_44100, SR_32000,
            SR_24000, SR_22050, SR_16000,
            SR_12000, SR_11025, SR_8000, SR_7350})
    @interface SampleRate {
    }

    public static final int SR_96000 = 96000;
    public static final int SR_88200 = 88200;
    public static final int SR_64000 = 64000;
    public static final int SR_48000 = 48000;
    public static final int SR_44100 = 44100;
    public static final int SR_32000 = 32000;
    public static final int SR_24000 = 24000;
    public static final int SR_22050 = 22050;
    public static final int SR_16000 = 16000;
    public static final int SR_12000 = 12000;
    public static final int SR_11025 = 11025;
    public static final int SR_8000 = 8000;
    public static final int SR_7350 = 7350;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            MAIN, LC,
            SSR, LTP,
            HE, SCALABLE,
            ERSCALABLE, ERLC,
            LD, HE_PS, ELD})
    @interface ObjectProfile {
    }

    /**
     * ADTSStreamDecoder passes this value unchanged as the codec's KEY_AAC_PROFILE.
     */
    public static final int MAIN = 1;
    public static final int LC = 2;
    public static final int SSR = 3;
    public static final int LTP = 4;
    public static final int HE = 5;
    public static final int SCALABLE = 6;
    public static final int ERSCALABLE = 20;
    public static final int ERLC = 17;
    public static final int LD = 23;
    public static final int HE_PS = 29;
    public static final int ELD = 39;
}
