package com.amazon.avod.media.error;

/**
 * An error code reported outside the player: a name, a number and the text sent in reports.
 */
public interface MediaErrorCode {

    String getName();

    int getNumber();

    String toReportableString();
}
