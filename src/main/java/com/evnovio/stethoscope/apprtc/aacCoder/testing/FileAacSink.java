/*
 * Writes each encoded ADTS chunk from the encoder's listener callbacks to a single .aac file in
 * the records directory, and closes that file when the stream ends.
 */
package com.evnovio.stethoscope.apprtc.aacCoder.testing;

import android.util.Log;

import com.evnovio.stethoscope.apprtc.aacCoder.ADTSStreamEncoder;
import com.evnovio.stethoscope.ndk.recorder.RecordsRepository;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileAacSink implements ADTSStreamEncoder.IListener {
    private static final String TAG = FileAacSink.class.getSimpleName();

    private final OutputStream mOutStream;

    /**
     * Any existing file at this path is deleted and recreated, so every instance starts from an
     * empty file, and later chunks are appended through one buffered stream.
     */
    public FileAacSink() throws IOException {
        File file = new File(RecordsRepository.getRecordsDirPath() + "/" + "test_" + ".aac");
        if (!file.exists()) {
            file.createNewFile();
        } else {
            file.delete();
            file.createNewFile();
        }
        Log.d(TAG, file.getAbsolutePath());
        mOutStream = new BufferedOutputStream(new FileOutputStream(file));
    }

    @Override
    public void onEncoded(byte[] data) {

        try {
            // If writing fails, the stack trace is printed and this chunk is dropped, but later
            // chunks are still written.
            mOutStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEndOfStream() {
        try {
            // Closing the stream also flushes any bytes still held in the buffered stream to the
            // file.
            mOutStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
