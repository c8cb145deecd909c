package com.amazon.avod.userdownload.internal;

/**
 * A Runnable which deletes all Orphaned Downloads.
 */
public final class OrphanedDownloadsManager$1DeleteOrphanedDownloads implements Runnable
{
    public final OrphanedDownloadsManager mOrphanedDownloadsManager;

    public OrphanedDownloadsManager$1DeleteOrphanedDownloads(final OrphanedDownloadsManager orphanedDownloadsManager)
    {
        this.mOrphanedDownloadsManager = orphanedDownloadsManager;
    }

    @Override
    public void run()
    {
        // The manager's initialization check runs inside, so this must not be scheduled before the
        // manager is initialized.
        mOrphanedDownloadsManager.clearOrphanedDownloads();
    }
}
