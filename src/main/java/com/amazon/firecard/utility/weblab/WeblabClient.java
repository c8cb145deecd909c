package com.amazon.firecard.utility.weblab;

/**
 * This interface establishes a communication between app modules that need to access
 * WeblabController functions.
 */
public interface WeblabClient {

    /**
     * @return WeblabController implementation
     */
    WeblabController getWeblabController();
}
