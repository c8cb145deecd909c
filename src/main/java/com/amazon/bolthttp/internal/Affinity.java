package com.amazon.bolthttp.internal;

/**
 * Marks which {@link Commander} runs a {@link Command}: the {@link Dispatcher} routes each command
 * by its affinity class to the commander of that environment.
 */
public interface Affinity {
    /** Bookkeeping on the single overlord thread: duplicate requests and callbacks. */
    interface OverlordAffinity extends Affinity {
    }

    /** Blocking network I/O. */
    interface NetworkAffinity extends Affinity {
    }

    /** Response processing. */
    interface CPUAffinity extends Affinity {
    }

    /** Disk I/O. */
    interface DiskAffinity extends Affinity {
    }
}
