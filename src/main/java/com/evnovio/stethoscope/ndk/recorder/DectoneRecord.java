/*
 * Appends and reads a JSON metadata trailer at the end of recording files. create appends the
 * MicRecord as UTF-8 JSON, then a 4-byte length, a 1-byte type tag and an 8-byte id. The
 * constructor reads the last 8 bytes and, if they hold that id, reads the length back, loads the
 * JSON bytes and builds an FdTrack over the audio that precedes the trailer. getMetaData parses
 * those bytes lazily. The RandomAccessFile opened by the constructor is kept in a field and
 * supplies the FdTrack's descriptor.
 */
package com.evnovio.stethoscope.ndk.recorder;

import com.google.gson.Gson;
import com.evnovio.player.FdTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class DectoneRecord
{
    private static final long FILE_ID = 1234567890;
    private static final int LENGTH_FILE_ID = 8;
    /**
     * Four bytes, the size of the int written by writeInt.
     */
    private static final int LENGTH_SIZE_CONTENT_SECTION = Integer.SIZE / Byte.SIZE;
    private static final int LENGTH_META = 13; // 4 size of content section + 1 type of section + 8 FILE_ID
    private static final byte TYPE_TEXT = 100;
    private static final int LENGTH_TYPE_SECTION = Byte.SIZE / Byte.SIZE; // 1 byte

    private static final String TYPE_ENCODING = "UTF-8";

    private MicRecord mMetaData;
    private RandomAccessFile mRafRecord;
    private long mRecordLength;
    private byte[] mContentInBytes;
    private FdTrack mFdTrack;

    public DectoneRecord(String recordPath) throws IOException
    {
        pullMetadata(recordPath);
    }

    public MicRecord getMetaData()
    {
        try {
            if (mMetaData == null && mContentInBytes != null) {
                // Parsed on the first call and cached afterwards; a file without the trailing id
                // has no metadata, and null is returned.
                mMetaData = new Gson().fromJson(new String(mContentInBytes, TYPE_ENCODING), MicRecord.class);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return mMetaData;
    }

    public static boolean create(MicRecord record)
    {
        boolean isSuccess = false;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(new File(record.getPath()), "rw");
            // Appends after any existing bytes, leaving the audio already in the file unchanged.
            raf.seek(raf.length());
            byte[] contentAsBytes = new Gson().toJson(record).getBytes(TYPE_ENCODING);
            raf.write(contentAsBytes);
            // The trailer order must match pullMetadata, which reads it backwards: the id starts 8
            // bytes from the end and the length 13 bytes from the end.
            raf.writeInt(contentAsBytes.length);
            raf.writeByte(TYPE_TEXT);
            raf.writeLong(FILE_ID);
            // Any IOException is logged and reported as false.
            isSuccess = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            safeCloseFile(raf);
        }
        return isSuccess;
    }


    private void pullMetadata(String recordPath) throws IOException
    {
        mRafRecord = new RandomAccessFile(recordPath, "r");
        final long fileLength = mRafRecord.length();
        // A file shorter than 8 bytes gives a negative offset, and seek throws an IOException.
        mRafRecord.seek(fileLength - LENGTH_FILE_ID);
        final long fileID = mRafRecord.readLong();
        if (fileID == FILE_ID) {
            mRafRecord.seek(fileLength - LENGTH_META);
            int metaSize = mRafRecord.readInt();
            // Rejects lengths that would place the JSON before byte 0; for example, with a
            // 1000-byte file and metaSize 87, mRecordLength = 1000 − 13 − 87 = 900, so the JSON
            // occupies bytes 900 to 986.
            if (metaSize < 0 || metaSize > fileLength - LENGTH_META) {
                throw new IOException("Invalid metadata size " + metaSize);
            }
            // Now, assume that the data type is json
            mRecordLength = fileLength - LENGTH_META - metaSize;
            mRafRecord.seek(mRecordLength);
            mContentInBytes = new byte[metaSize];
            mRafRecord.readFully(mContentInBytes);
            // The track receives the open descriptor and the audio length, which excludes the
            // trailer.
            mFdTrack = new FdTrack(mRafRecord.getFD(), mRecordLength);
        }
    }

    private static void safeCloseFile(RandomAccessFile raf)
    {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null when the file did not end with the id.
     */
    public FdTrack getFdTrack()
    {
        return mFdTrack;
    }


}
