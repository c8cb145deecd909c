package com.amazon.avod.content.smoothstream

/**
 * Reports the frame rate of the content as its video fragments are read.
 */
interface FpsReporterInterface
