package com.evnovio.stethoscope.ndk;

/**
 * Live effect control. DectoneNdk accepts mode 0 or 1 and values in the range 0 to 1.
 */
public interface IDectoneEffect {
    boolean start();

    boolean stop();

    void setMode(int mode);

    void setSysVol(double value);

    void setOutGain(double value);
}
