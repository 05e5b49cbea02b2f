/*
 * Static helpers that copy, move or delete files by path. They log any exception through MyLog and
 * report the outcome as a boolean instead of throwing.
 */
package com.evnovio.stethoscope.ndk.recorder;

import com.evnovio.stethoscope.utils.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final int BUFFER_LENGTH = 1024;

    /**
     * Copies in 1024-byte chunks, then deletes the source, so the result is true only when that
     * delete succeeds. If copying fails, the exception is logged, the source is kept and false is
     * returned. FileOutputStream replaces any existing output file.
     */
    public static boolean move(String inputFile, String outputFile) {

        boolean result = false;
        InputStream in = null;
        OutputStream out = null;
        try {

            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFile);
            byte[] buffer = new byte[BUFFER_LENGTH];
            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer,0, read);
            }
            result = new File(inputFile).delete();

        } catch(Exception e) {
            MyLog.d(TAG, e.getMessage(),false);
        } finally {
            safeCloseStreams(out, in);
        }
        return result;
    }

    public static boolean delete(String inputFile){
        boolean result = false;
        try {
            // File.delete returns false for a missing file. An exception such as SecurityException
            // is logged and also gives false.
            result = new File(inputFile).delete();
        }catch (Exception e){
            MyLog.d(TAG, e.getMessage(),false);
        }
        return result;
    }

    public static boolean copy(String fromFile, String toFile) {

        boolean result = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(fromFile);
            out = new FileOutputStream(toFile);
            int read = 0;
            byte[] buffer = new byte[BUFFER_LENGTH];
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer,0, read);
            }
            // Set only after the last chunk is written. Closing happens later, in finally.
            result = true;
        } catch(Exception e) {
            MyLog.d(TAG, e.getMessage(),false);
        }finally {
            safeCloseStreams(out, in);
        }
        return result;
    }

    /**
     * The input is closed before the output is flushed and closed. An IOException is only logged.
     */
    private static void safeCloseStreams(OutputStream out, InputStream in){
        try {
            if(in != null)in.close();
            if(out != null){
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            MyLog.d(TAG, e.getMessage(),false);
        }
    }
}
