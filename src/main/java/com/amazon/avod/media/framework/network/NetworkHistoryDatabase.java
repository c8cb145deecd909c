/*
 * Defines the global database dbnetworkhistory at schema version 3, with one NetworkHistoryTable
 * registered in the constructor.
 */
package com.amazon.avod.media.framework.network;

import com.amazon.avod.db.ADatabaseInstance;

/**
 * The database of the networks the device has used, with one table of access points.
 */
public class NetworkHistoryDatabase extends ADatabaseInstance {
    public NetworkHistoryDatabase() {
        // Version 3 is the target of the last upgrade step, 2 to 3.
        super("dbnetworkhistory", 3, ADatabaseInstance.Scope.GLOBAL);
        addTable(new NetworkHistoryTable());
    }
}
