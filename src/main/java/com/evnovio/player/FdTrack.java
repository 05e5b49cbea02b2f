package com.evnovio.player;

import androidx.annotation.NonNull;

import java.io.FileDescriptor;

/**
 * A track read from an open file descriptor: bytes 0 to length-1 of it are the media, so
 * anything stored after them (e.g. metadata) is not read. The descriptor stays owned by the
 * caller and must remain open while the track is used.
 */
public class FdTrack {
    private final FileDescriptor mFd;
    private final long mLength;

    public FdTrack(@NonNull FileDescriptor fd, long length) {
        mFd = fd;
        mLength = length;
    }

    public FileDescriptor getFd() {
        return mFd;
    }

    public long getLength() {
        return mLength;
    }

    @Override
    public String toString() {
        return "FdTrack{" +
                "mFd=" + mFd +
                ", mLength=" + mLength +
                '}';
    }
}
