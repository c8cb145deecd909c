/*
 * Checked exception with no message or fields of its own.
 */
package com.amazon.imdb.tv.network.exceptions;

public final class ServiceDataUnavailableException extends Exception {}
