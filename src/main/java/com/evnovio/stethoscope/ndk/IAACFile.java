/*
 * Contract for creating, writing, closing and locating a native-backed audio file.
 */
package com.evnovio.stethoscope.ndk;

public interface IAACFile {
    boolean create(int sampleRate, int channels, int bitRate, String path);

    boolean close();

    int write(short[] buffer);

    String getPath();
}
