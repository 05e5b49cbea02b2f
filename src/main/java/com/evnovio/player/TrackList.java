/*
 * Keeps a cursor into a list of tracks, with an id. Every move clamps to the list bounds instead
 * of wrapping: in a three-item list, a start position of 5 becomes 2, -1 becomes 0, and next() at
 * the last item returns that item again.
 */
package com.evnovio.player;

import androidx.annotation.NonNull;

import java.util.List;

public class TrackList<T> {

    /**
     * The caller's list is held without copying, and getModels() returns it, so changes made to it
     * show here.
     */
    private List<T> mTracks;
    private int mId;
    private int mCurrent;

    public TrackList(int id, @NonNull List<T> models, int position) {
        mTracks = models;
        mId = id;
        mCurrent = moveTo(position);
    }

    public T current() {
        return mTracks.get(mCurrent);
    }

    public T next() {
        mCurrent += 1;
        mCurrent = mCurrent > mTracks.size() - 1 ? mTracks.size() - 1 : mCurrent;
        return mTracks.get(mCurrent);
    }

    public T previous() {
        mCurrent = mCurrent - 1;
        mCurrent = mCurrent < 0 ? 0 : mCurrent;
        return mTracks.get(mCurrent);
    }

    public void setCurrent(int current) {
        mCurrent = moveTo(current);
    }

    public boolean isCurrentLast() {
        return mCurrent == mTracks.size() - 1;
    }

    public boolean isCurrentFirst() {
        return mCurrent == 0;
    }

    public int getId() {
        return mId;
    }

    @Override
    public String toString() {
        return "TrackList{" +
                "mId=" + mId +
                ", mTracks=" + mTracks.size() +
                ", mCurrent=" + mCurrent +
                '}';
    }

    /**
     * Clamps into [0, size-1]. With an empty list, no index is valid.
     */
    private int moveTo(int position) {
        if (position < 0) {
            position = 0;
        } else {
            if (position > mTracks.size() - 1) {
                position = mTracks.size() - 1;
            }
        }
        return position;
    }

    public int getPosition() {
        return mCurrent;
    }

    public List<T> getModels() {
        return mTracks;
    }
}
