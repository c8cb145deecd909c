package com.amazon.avod.media.events.dao;

import android.os.StatFs;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.db.ADatabaseInstance;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;

/**
 * A singleton instance of an java object representing media events database in terms of different
 * flavors of database tables maintained.
 */
public class MediaEventsDatabase extends ADatabaseInstance {

    /**
     * All the tables need to be first defined before database can be instantiated.
     */
    public static final MediaEventTable MEDIA_EVENT_TABLE = new MediaEventTable();
    public static final MediaReportTable MEDIA_REPORT_TABLE = new MediaReportTable();

    public boolean mAreConfigsCached = false;
    public String mMediaEventsDatabaseFilePath;
    public int mMinDiskSpaceMegabytesRequiredForAloysius;

    /**
     * @return destination media events files disk's space in megabytes
     */
    public int getAvailableSpaceOnDiskMegabytes() {
        // Config and path are read once and then kept in fields. Later config or storage changes
        // are not picked up.
        if (!mAreConfigsCached) {
            // cache these configs on first usage.
            final AloysiusConfig aloysiusConfig = AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG;

            mMinDiskSpaceMegabytesRequiredForAloysius = aloysiusConfig
                    .getMinDiskSpaceMegabytesRequiredForAloysius();

            final StorageHelper storageHelper = StorageHelper.Holder.sInstance;
            mMediaEventsDatabaseFilePath = getFilePath(storageHelper);

            // The flag is set only after both values are read, so if reading them throws, the next
            // call tries again.
            mAreConfigsCached = true;
        }

        try {
            final StatFs stat = new StatFs(mMediaEventsDatabaseFilePath);
            // Both factors are cast to long before multiplying so the product cannot overflow int.
            // For example, 4096-byte blocks times 1,000,000 blocks is 4,096,000,000, which is
            // above the int maximum.
            final long availableBytes = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            return (int) DataUnit.BYTES.toMegaBytes(availableBytes);
        } catch (final Exception e) {
            DLog.exceptionf(e, "Exception trying to determine available space on disk");
        }

        // In event of failure fall back to the minimum required space.
        return mMinDiskSpaceMegabytesRequiredForAloysius;
    }

    /**
     * Created only once.
     */
    private MediaEventsDatabase() {
        // Version 2 uses the USER_PRIVATE scope, while the version 1 snapshot under the same name
        // uses GLOBAL.
        super(
                "mediaEvents",
                2 /* db version */,
                ADatabaseInstance.Scope.USER_PRIVATE);

        addTable(MEDIA_EVENT_TABLE);
        addTable(MEDIA_REPORT_TABLE);
    }

    /**
     * This class holds the singleton for the media events database instance.
     */
    public static final class SingletonHolder {

        /**
         * The JVM builds this instance when SingletonHolder is first initialised, and class
         * initialisation runs only once, even across threads.
         */
        public static final MediaEventsDatabase INSTANCE = new MediaEventsDatabase();

        // Defeats instantiation, and hence, sub-classing.
        private SingletonHolder() {
        }
    }
}
