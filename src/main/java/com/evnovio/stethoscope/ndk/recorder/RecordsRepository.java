/*
 * Loads the app's audio records from an InnerFileMetaDAO and keeps them in memory. Saving runs on
 * a new thread: a record still at the temp path gets a title, UID, date and final path, and its
 * file is moved. The record is then validated and stored by the DAO before it is added to the
 * list. Deletes, updates and reloads are synchronized on the instance, which is the same lock the
 * save thread takes. Paths resolve to a records folder on external storage when it is mounted, and
 * to internal storage otherwise.
 */
package com.evnovio.stethoscope.ndk.recorder;

import android.os.Environment;

import androidx.lifecycle.MutableLiveData;

import com.evnovio.stethoscope.gui.extended.ExtApplication;
import com.evnovio.stethoscope.ndk.recorder.interfaces.IRecordsMetaDAO;
import com.evnovio.stethoscope.ndk.recorder.interfaces.IRecordsRepository;
import com.evnovio.stethoscope.utils.MyLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Singleton holding every MicRecord in memory, kept sorted by RecordsComparator and republished
 * through LiveData after each change. The list is changed only under the repository's lock, and
 * observers get a copy of it.
 */
public class RecordsRepository implements IRecordsRepository {

    /**
     * Created on the first getInstance call, and creating it starts a background load.
     */
    private static IRecordsRepository sInstance;

    /**
     * Subfolder appended to the app's external music files dir or its internal files dir.
     */
    private static final String RECORDS_DIR = "/records";
    /**
     * On save, a record whose path ends with this name is treated as unsaved and is renamed.
     */
    private static final String TEMP_FILE_NAME = "temp_record";

    static final String SP_RECORDS_UID = "RECORDS_UID";

    private IRecordsMetaDAO mRecordsDAO;
    private List<MicRecord> mMicRecords = new ArrayList<>();
    private MutableLiveData<List<MicRecord>> mLiveRecords = new MutableLiveData<>();

    private RecordsRepository() {
        mRecordsDAO = new InnerFileMetaDAO();
        // Runs on a new thread, so the LiveData returned by getAllRecords holds no value until the
        // first post.
        updateAsync();
    }

    public static IRecordsRepository getInstance() {
        if (sInstance == null) {
            sInstance = new RecordsRepository();
        }
        return sInstance;
    }

    @Override
    public void saveRecordAsync(final MicRecord record, final Result result) {

        new Thread(() -> {
            boolean moved = false;
            // if record was temp it should be updated
            if (record.getPath().endsWith(TEMP_FILE_NAME)) {
                String oldPath = record.getPath();
                // Assigns the final path, which the move below reads; the old path must be
                // captured first.
                appendDataToMeta(record);

                // rename record to new format
                moved = FileUtils.move(oldPath, record.getPath());
            }

            try {
                validateRecordModel(record);
            } catch (Exception e) {
                MyLog.e("RecordsRepo", e.toString(), true);
                // A temp file already moved into the records folder is not left there without
                // metadata.
                if (moved) {
                    FileUtils.delete(record.getPath());
                }
                result.onFail();
                return;
            }

            // Uses the same monitor as the synchronized methods, so this add cannot interleave
            // with a delete, update or load. The result callbacks run on this worker thread while
            // the lock is held.
            synchronized (RecordsRepository.this) {
                boolean success = mRecordsDAO.saveRecord(record);
                if (success) {
                    mMicRecords.add(record);
                    Collections.sort(mMicRecords, new RecordsComparator());
                    mLiveRecords.postValue(new ArrayList<>(mMicRecords));
                    result.onSuccess();
                } else {
                    result.onFail();
                }
            }
        }).start();
    }

    @Override
    public MutableLiveData<List<MicRecord>> getAllRecords() {
        return mLiveRecords;
    }

    @Override
    public boolean delete(MicRecord record) {
        return deleteSync(record);
    }

    /**
     * The title is read back from the file name, so a new title renames the file to match.
     */
    @Override
    public synchronized boolean update(MicRecord record) {
        // Example: the title "heart" gives "<records dir>/heart.aac"; if that already equals the
        // record's path, no rename is attempted.
        String fileName = record.getTitle() + ".aac";
        String path = getRecordsDirPath() + "/" + fileName;
        // If the rename fails, the record is left unchanged and false is returned. On success the
        // list is republished without re-sorting.
        if (!path.equals(record.getPath()) && !new File(record.getPath()).renameTo(new File(path))) {
            return false;
        }
        record.setFileName(fileName);
        record.setPath(path);
        mLiveRecords.postValue(new ArrayList<>(mMicRecords));
        return true;
    }

    @Override
    public String getFilePathFor(MicRecord record) {
        // Mutates the record: it assigns a new UID, the current date, a file name and a path, and
        // a time-based title if the title is empty.
        return getRecordsDirPath() + "/" + appendDataToMeta(record).getFileName();
    }

    @Override
    public String getTempPath() {
        return getInternalRecordsDirPath() + "/" + TEMP_FILE_NAME;
    }

    @Override
    public boolean freeSpaceIsEnough(long neededSize) {
        // Example: with 1,000,000 bytes free only 900,000 count, so neededSize must be below that.
        // The external records folder is measured.
        return getExternalStorage().getFreeSpace() * 0.9 > neededSize;
    }

    @Override
    public void updateListRecords() {
        loadRecords();
    }

    private String chooseRecordUid() {
        return UUID.randomUUID().toString();
    }

    private void validateRecordModel(MicRecord record) {
        // Checks run in this order, and the first failure throws; saveRecordAsync catches it and
        // reports onFail.
        if (record.getTitle().equals("")) {
            throw new IllegalArgumentException("Record title is empty");
        } else if (record.getLength() == 0) {
            throw new IllegalArgumentException("Record cannot be 0 length");
        } else if (record.getFileName().equals("")) {
            throw new IllegalArgumentException("Record file name cannot be empty");
        } else if (record.getUID().equals("")) {
            throw new IllegalArgumentException("Record UID cannot be empty");
        } else if (record.getPath().equals("")) {
            throw new IllegalArgumentException("Record path to save cannot be empty");
        } else if (!record.getPath().startsWith(getRecordsDirPath())) {
            throw new IllegalArgumentException("Record folder should be " + getRecordsDirPath());
        }
    }

    public static String getRecordsDirPath() {
        File dir;
        // Checked on every call, so the chosen folder can change when the mount state changes.
        if (isExternalStorageWritable()) {
            dir = getExternalStorage();
        } else {
            dir = getInternalStorage();
        }
        return dir.getAbsolutePath();
    }

    public static String getInternalRecordsDirPath() {
        return getInternalStorage().getAbsolutePath();
    }

    private MicRecord appendDataToMeta(MicRecord record) {
        long date = System.currentTimeMillis();
        // An empty title becomes the date and the time in the patterns below, joined by an
        // underscore.
        if (record.getTitle().isEmpty()) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());
            final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            String title = dateFormat.format(date) + "_" + timeFormat.format(date);
            record.setTitle(title);
        }
        // Replaced on every call, even when the record already has a UID.
        record.setUID(chooseRecordUid());
        String fileName = record.getTitle() + ".aac";
        String path = getRecordsDirPath() + "/" + fileName;

        record.setFileName(fileName);
        record.setPath(path);
        record.setDate(date);
        return record;
    }

    /**
     * Keeps records whose length lies within the inclusive range. It reads the last delivered
     * LiveData value, which can lag a pending postValue.
     */
    private List<MicRecord> getRecords(long fromMillis, long toMillis) {
        List<MicRecord> filtered = new ArrayList<>();
        List<MicRecord> records = mLiveRecords.getValue();
        if (records != null) {
            for (MicRecord record : records) {
                if (record.getLength() >= fromMillis &&
                        record.getLength() <= toMillis) {
                    filtered.add(record);
                }
            }
            Collections.sort(filtered, new RecordsComparator());
        }
        return filtered;
    }

    private void updateAsync() {
        new Thread(this::loadRecords).start();
    }

    private synchronized boolean deleteSync(MicRecord record) {
        // The list and LiveData are updated before the DAO is called, and the method returns
        // whatever the DAO reports.
        mMicRecords.remove(record);
        Collections.sort(mMicRecords, new RecordsComparator());

        mLiveRecords.postValue(new ArrayList<>(mMicRecords));
        return mRecordsDAO.delete(record);
    }

    @SuppressWarnings("unused")
    private void deleteAsync(final MicRecord record) {
        new Thread(() -> deleteSync(record)).start();
    }

    private synchronized void loadRecords() {
        // Replaces the list object with the DAO's result instead of merging into it.
        mMicRecords = mRecordsDAO.getAllRecords();
        Collections.sort(mMicRecords, new RecordsComparator());
        mLiveRecords.postValue(new ArrayList<>(mMicRecords));
    }

    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    private static File getExternalStorage() {
        File file = new File(ExtApplication.Companion.getContext()
                .getExternalFilesDir(Environment.DIRECTORY_MUSIC), RECORDS_DIR);
        // The mkdir result is ignored, so an existing folder is no problem.
        file.mkdir();
        return file;
    }

    private static File getInternalStorage() {
        File file = new File(ExtApplication.Companion.getContext()
                .getFilesDir(), RECORDS_DIR);
        file.mkdir();
        return file;
    }
}
