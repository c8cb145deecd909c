/*
 * Gives each experiment one string id for the client to look up.
 */
package com.amazon.imdb.tv.weblab;

/**
 * An experiment the weblab client knows by its id.
 */
public interface Weblab {
    String getWeblabId();
}
