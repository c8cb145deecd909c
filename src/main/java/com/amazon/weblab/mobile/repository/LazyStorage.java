package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.SessionInfo;

import java.io.IOException;

import org.json.JSONException;

public class LazyStorage extends FileStorage {
    public LazyParser mParser;

    public LazyStorage(String directory, String file) {
        super(directory, file);
    }

    /**
     * Reads the backup file; the weblab assignments are inflated lazily by the parser.
     *
     * @return the session information and the weblab assignments read from the file.
     * @throws IOException If there is no backup or there was a problem reading the file.
     */
    @Override
    public StorageEntity readBackup() throws IOException {
        if (!hasBackup()) {
            throw new IOException();
        }

        try {
            // Get file information
            mParser = new LazyParser(mWeblabClientIdentifier);
            mParser.parse(mFile);

            final SessionInfo sessionInfo = new SessionInfo(mParser.mSessionId, mParser.mMarketplaceId);
            return new StorageEntity(mParser.mAppVersion, sessionInfo, mParser.mTreatmentAssignments);
        } catch (final JSONException exception) {
            // Format errors leave as a RuntimeException, which Repository.restore reports as a
            // parse error, not a read error.
            throw new RuntimeException("Stored data is in an unexpected format or it is corrupted", exception);
        }
    }
}
