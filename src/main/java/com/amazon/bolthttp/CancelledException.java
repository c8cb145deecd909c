package com.amazon.bolthttp;

/**
 * An exception which is raised when an execution has been cancelled.
 */
public class CancelledException extends Exception
{
}
