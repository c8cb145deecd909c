/*
 * Non-instantiable singleton exposing only the shared INSTANCE, with no other members.
 */
package com.amazon.imdb.tv.identity;

public final class SessionIdGenerator {
  private SessionIdGenerator() {}

  public static final SessionIdGenerator INSTANCE = new SessionIdGenerator();

}
