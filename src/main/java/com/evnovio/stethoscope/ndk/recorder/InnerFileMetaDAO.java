/*
 * Lists records stored as files in the records directory and builds a MicRecord for each one from
 * its metadata, read through DectoneRecord.
 */
package com.evnovio.stethoscope.ndk.recorder;

import com.evnovio.stethoscope.ndk.recorder.interfaces.IRecordsMetaDAO;
import com.evnovio.stethoscope.utils.APIKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InnerFileMetaDAO implements IRecordsMetaDAO {

    private static final String TAG = "InnerFileMetaDAO";

    @Override
    public boolean saveRecord(MicRecord record) {
        return DectoneRecord.create(record);
    }

    @Override
    public List<MicRecord> getAllRecords() {
        List<MicRecord> records = new ArrayList<>();
        File recordsDirectory = new File(RecordsRepository.getRecordsDirPath());
        // A missing path, a plain file or an unreadable listing all give an empty list. The order
        // follows File.listFiles and is not sorted.
        if(recordsDirectory.isDirectory()){
            File[] files = recordsDirectory.listFiles();
            if(files == null) return records;
            for(File file: files) {
                MicRecord record = readMetaFromFile(file);
                // Files whose metadata cannot be read are skipped. Path, file name and title then
                // come from the file itself, replacing whatever the metadata held; the title is
                // the name passed through APIKt.substringBeforeLast with ".".
                if(record != null){
                    record.setPath(file.getAbsolutePath());
                    record.setFileName(file.getName());
                    record.setTitle(APIKt.substringBeforeLast(file.getName(),"."));
                    records.add(record);
                }
            }
        }
        return records;
    }

    @Override
    public boolean delete(MicRecord record) {
        return new File(record.getPath()).delete();
    }

    /**
     * Any exception is printed and turned into null for the caller.
     */
    private MicRecord readMetaFromFile(File file){
        MicRecord micRecord = null;
        try {
            micRecord = new DectoneRecord(file.getPath()).getMetaData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return micRecord;
    }
}
