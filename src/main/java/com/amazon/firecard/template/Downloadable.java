/*
 * Lets a type expose its DownloadInformation, the status of a download.
 */
package com.amazon.firecard.template;

/**
 * Interface that represents an object that may contain a downloading progress.
 */
public interface Downloadable {

    DownloadInformation getDownloadInformation();
}
