/*
 * Serializable value object describing one recording, whose natural order is by date, oldest
 * first.
 */
package com.evnovio.stethoscope.ndk.recorder;

import java.io.Serializable;

public class MicRecord implements Comparable<MicRecord>, Serializable {
    /**
     * Every field starts non-null (empty strings, 0 or an empty amplitude array), so a fresh
     * record can be printed or sorted without checks.
     */
    private String mTitle = "";
    private long mLength = 0;
    private long mDate = 0;
    private String mUID = "";
    private String mFileName = "";
    private String mPath = "";
    private byte[] mAmplitudes = new byte[0];

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public long getLength() {
        return mLength;
    }

    public void setLength(long length) {
        this.mLength = length;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public String getUID() {
        return mUID;
    }

    public void setUID(String uid) {
        mUID = uid;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public byte[] getAmplitudes() {
        return mAmplitudes;
    }

    /**
     * Stores the given array itself, not a copy, so later changes to that array show in the
     * record.
     */
    public void setAmplitudes(byte[] amplitudes) {
        this.mAmplitudes = amplitudes;
    }

    @Override
    public String toString() {
        // Prints only the number of amplitudes, not their values.
        return "Record{" +
                "Title='" + mTitle + '\'' +
                ", Length=" + mLength +
                ", Date=" + mDate +
                ", UID='" + mUID + '\'' +
                ", FileName='" + mFileName + '\'' +
                ", Path='" + mPath + '\'' +
                ", Amplitudes = " + mAmplitudes.length +
                '}';
    }

    @Override
    public int compareTo(MicRecord record) {
        // Gives the same result as Long.compare on the dates: dates 100 and 200 give -1, and equal
        // dates give 0.
        return ((this.getDate() < record.getDate()) ? -1: ((this.getDate() == record.getDate()) ? 0 : 1));
    }
}
