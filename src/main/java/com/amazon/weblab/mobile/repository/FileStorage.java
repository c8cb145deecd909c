/*
 * Persists a client's backup, made of the app version, session info and treatment assignments, as
 * JSON in a file named after the client identifier, inside a readable and writable directory.
 * writeBackup serializes through FileStorageJSONParser and writes to a temporary file that is then
 * renamed over the backup. readBackup reads the whole file as UTF-8 text and parses it back into a
 * StorageEntity. A missing or empty file ends in IOException, and unparseable content ends in
 * RuntimeException.
 */
package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.SessionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;

/**
 * FileStorage stores backup information about weblabs to file.
 *
 */
public class FileStorage implements IStorage {
    /**
     * Used for both encoding on write and decoding on read, so stored text round-trips.
     */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public final String mWeblabClientIdentifier;
    public File mDirectory;
    public File mFile;

    /**
     * The checks run in order and each failure throws IllegalArgumentException. The backup file
     * itself does not need to exist yet.
     */
    public FileStorage(String directory, String weblabClientIdentifier) {
        if (directory == null || directory.isEmpty()) {
            throw new IllegalArgumentException("directory cannot be null or empty");
        }

        if (weblabClientIdentifier == null || weblabClientIdentifier.isEmpty()) {
            throw new IllegalArgumentException("directory cannot be null or empty");
        }

        mDirectory = new File(directory);
        if (!mDirectory.exists()) {
            throw new IllegalArgumentException("Directory " + directory + " doesn't exist");
        }

        if (!mDirectory.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a directory");
        }

        if (!mDirectory.canRead() || !mDirectory.canWrite()) {
            throw new IllegalArgumentException("Application needs a read and write" +
                                                   " access to " + directory);
        }

        mWeblabClientIdentifier = weblabClientIdentifier;

        // For example, directory "/data/x" and identifier "client1" give the file /data/x/client1.
        mFile = new File(directory, weblabClientIdentifier);
    }

    /**
     * Checks existence only. An empty file counts as a backup here, but readBackup then throws
     * IOException.
     */
    public boolean hasBackup() {
        return mFile.exists();
    }


    @Override
    public StorageEntity readBackup() throws IOException, RuntimeException {

        if (hasBackup()) {
            StringBuilder sb = new StringBuilder();
            String result = null;

            BufferedInputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(mFile));
                byte[] buffer = new byte[8192];
                int length;
                while ((length = is.read(buffer, 0, buffer.length)) != -1) {
                    sb.append(new String(buffer, 0, length, UTF8_CHARSET));
                }

                result = sb.toString();
            } finally {
                // Closes the stream even when a read throws.
                if (is != null) {
                    is.close();
                }
            }

            // Empty content skips parsing and falls through to the IOException below.
            if (result != null && !result.isEmpty()) {
                try {
                    FileStorageJSONParser jsonParser = new FileStorageJSONParser(result);
                    SessionInfo sessionInfo = null;
                    // Session info is optional on read. Treatment assignments come back as null
                    // when their key is absent.
                    if (jsonParser.hasSessionInfo()) {
                        sessionInfo = jsonParser.getSessionInfo();
                    }
                    Map treatmentAssignment = jsonParser.getTreatmentAssignments();

                    String applicationVersion = null;

                    // app_version is optional on read, although writeBackup refuses to store an
                    // entity without one.
                    if (jsonParser.mRoot.has("app_version")) {
                        applicationVersion = jsonParser.mRoot.getString("app_version");
                    }

                    return new StorageEntity(applicationVersion, sessionInfo, treatmentAssignment);

                } catch (JSONException e) {
                    // Parse failures are wrapped so callers can tell corrupted content apart from
                    // a missing file, which gives IOException.
                    throw new RuntimeException("Stored data is in an unexpected format " +
                                                   "or it is corrupted", e);
                }
            }
        }

        //if has backup then it failed to read data from file
        //so treat as if there is no file (which is the case)
        throw new IOException();
    }


    @Override
    public void writeBackup(StorageEntity entity) throws IOException, RuntimeException {
        try {
            FileStorageJSONParser jsonParser = new FileStorageJSONParser();

            String entityAppVersion = entity.mApplicationVersion;
            // This check runs before any JSON is built or any file is touched, so a rejected
            // entity leaves the existing backup as it was.
            if (entityAppVersion == null || entityAppVersion.isEmpty()) {
                //the exception is IllegalArgumentException
                //so there is no need for a try catch
                throw new IllegalArgumentException("appVersion cannot be null nor empty");
            }

            jsonParser.mRoot.put("app_version", entityAppVersion);
            // putSessionInfo rejects null, and putTreatmentAssignments rejects a null or empty
            // collection. Those IllegalArgumentExceptions pass through, because only JSONException
            // is caught here.
            jsonParser.putSessionInfo(entity.mSessionInfo);
            jsonParser.putTreatmentAssignments(entity.mTreatments.values());

            String dataString = jsonParser.toString();

            //implementation assumes that writing to the file always success
            //if something happen then throws an exception
            writeBackupFile(dataString);
        } catch (JSONException e) {
            throw new RuntimeException("Data could not be parsed into a JSON String", e);
        }
    }

    //This method create a temporary file and write into this temporary file.
    //after this writing is completed without error then the temporary file
    //will be renamed to the target backup file.
    public final void writeBackupFile(String data) throws IOException {
        BufferedOutputStream os = null;
        try {
            // The name is the backup file name plus the hash code of the current time, plus
            // ".tmp". It is placed in the same directory, so the rename stays within that
            // directory.
            File tempFile = new File(
                mDirectory,
                mFile.getName() + Calendar.getInstance().getTime().hashCode() + ".tmp"
            );
            os = new BufferedOutputStream(new FileOutputStream(tempFile));
            os.write(data.getBytes(UTF8_CHARSET));
            os.flush();

            // The backup file is replaced only if the rename succeeds, so a failed write does not
            // overwrite the previous backup.
            if (!tempFile.renameTo(mFile)) {
                throw new IOException("Cannot rename the temporary file to backup file.");
            }
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

}
