/*
 * Holds a base URL and a credentials string as read-only constructor properties, with no behavior
 * of its own.
 */
package com.valvovik.sye.syeClient

class SyeFrontend(val baseUrl: String, val credentials: String) {

}
