package app.exceptions

/**
 * A failure to build or run an audio (or video) decoder.
 */
class AudioException(message: String?) : RuntimeException(message)
