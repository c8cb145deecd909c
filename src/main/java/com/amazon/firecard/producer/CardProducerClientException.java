/*
 * Raised when a producer client operation fails, carrying the underlying cause.
 */
package com.amazon.firecard.producer;

public class CardProducerClientException extends Exception {
  public CardProducerClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
