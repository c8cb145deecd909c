package com.amazonaws.mobileconnectors.remoteconfiguration;

import java.util.Date;

/** A configuration fetched from the remote configuration service. */
public interface Configuration {
    /** When it was fetched. */
    Date getTimestamp();
}
