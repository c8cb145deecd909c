/*
 * Wraps a diagnostic string that only code in this module can create.
 */
package com.valvovik.sye.syeClient

class SyeDiagnosticData internal constructor(val data: String)
