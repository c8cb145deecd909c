package com.valvovik.sye.syeClient

/**
 * A Sye frontend: the base URL the player connects to and the name it is known by (the CDN name).
 */
class SyeDomain(val baseUrl: String, val name: String)
