/*
 * Upgrades the downloads database from version 10 to 11 by adding a renderer_scheme TEXT column to
 * the drm table. The column's default value is picked from the device identity, so rows that
 * already exist receive a scheme. The single statement is logged and then executed. An
 * SQLException is logged and swallowed, so SQL failures never escape this step, and the column may
 * be absent afterwards.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * In this upgrade step, we add a new column for the renderer scheme to the drm table. Existing records default
 * to OMX_IL on Amazon devices and to Visual On on all other devices.
 */
public class DownloadsDBUpgradeActionFrom10To11 implements UpgradeAction {

    /**
     * Read only in applyUpgrade, where isAmazonDevice() chooses between the two default renderer
     * schemes.
     */
    public final DeviceIdentity mDeviceProperties;

    public DownloadsDBUpgradeActionFrom10To11(@Nonnull final DeviceIdentity deviceProperties) {
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");

    }

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        // The caller must pass an SQLiteDatabase; any other type fails here with a
        // ClassCastException before any SQL runs.
        SQLiteDatabase localSqliteDatabase = (SQLiteDatabase) instance;
        final RendererSchemeType existingDownloadRendererScheme;
        if (mDeviceProperties.isAmazonDevice()) {
            existingDownloadRendererScheme = RendererSchemeType.OMXIL;
        } else {
            existingDownloadRendererScheme = RendererSchemeType.VISUAL_ON;
        }
        try {
            // The chosen enum's toString() value becomes the column default handed to
            // DBSchemaUtils, so it is what existing drm rows will read.
            final String statement = DBSchemaUtils.addColumnStatement("drm",
                                                                      "renderer_scheme",
                                                                      "TEXT",
                                                                      existingDownloadRendererScheme.toString());
            DLog.logf("DWNLD DB Executing SQL statement: %s", statement);
            localSqliteDatabase.execSQL(statement);
        } catch (final SQLException ex) {
            DLog.exceptionf(ex, "DWNLD DB Adding new column: %s", "renderer_scheme");
        }
    }

    @Override
    public String toString() {
        return DownloadsDBUpgradeActionFrom10To11.class.getSimpleName() + ": adding column " + "renderer_scheme";
    }
}
