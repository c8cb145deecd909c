/*
 * Accepts a file only when its whole name matches the given regular expression.
 */
package com.amazon.avod.sonarclientsdk.platform.util

import java.io.File
import java.io.FileFilter
import java.util.regex.Pattern

internal class CpuFilter(private val cpuRegEx: String) : FileFilter {
    override fun accept(pathname: File): Boolean = Pattern.matches(cpuRegEx, pathname.name)
}
