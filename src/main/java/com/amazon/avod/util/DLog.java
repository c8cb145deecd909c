package com.amazon.avod.util;

import android.util.Log;

import com.google.common.base.Objects;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple custom Logger that allows simple text-replacement for strings like DeviceID and pin.
 */
public final class DLog {

    /**
     * The backend logger to use, instantiate it using the LoggerFactory from SLF4J which is a generic
     * API to use various logger implementations depending on whatever it finds on the class path.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("AmazonVideo");

    /**
     * Forwards every message to LOGGER under the one name "AmazonVideo" and ignores the tag, so
     * the tag never reaches this output.
     */
    public static final OutputChannel ANDROID_LOG = new OutputChannel() {
        @Override
        public void print(final int logLevel, final String tag, final String msg) {
            // Only ERROR, WARN and INFO are forwarded; DEBUG and VERBOSE messages are dropped
            // here.
            switch (logLevel) {
                case Log.ERROR:
                    LOGGER.error(msg);
                    break;
                case Log.WARN:
                    LOGGER.warn(msg);
                    break;
                case Log.INFO:
                    LOGGER.info(msg);
                    break;
                default:
                    // debug and any other priorities are not forwarded
                    break;
            }
        }

        @Override
        public void print(final int logLevel, final String tag, final String msg, final Throwable tr) {
            switch (logLevel) {
                case Log.ERROR:
                    LOGGER.error(msg, tr);
                    break;
                case Log.WARN:
                    LOGGER.warn(msg, tr);
                    break;
                case Log.INFO:
                    LOGGER.info(msg, tr);
                    break;
                default:
                    // debug and any other priorities are not forwarded
                    break;
            }
        }

        /**
         * send log messages to the backend logger.
         */
        @Override
        public String toString() {
            return "Android logger";
        }
    };

    public static final OutputChannel OUTPUT_CHANNEL_DEFAULT = ANDROID_LOG;
    /**
     * Prints every message whatever its level, unlike ANDROID_LOG, which drops debug and verbose
     * output.
     */
    private static final OutputChannel OUTPUT_CHANNEL_CONSOLE =
            new OutputChannel() {

                @Override
                public void print(final int logLevel, final String tag, final String msg) {
                    // The level is not printed; only the tag and the message appear, e.g.
                    // "AmazonVideo: hello".
                    System.out.println(tag + ": " + msg);
                }

                @Override
                public void print(
                        final int logLevel,
                        final String tag,
                        final String msg,
                        final Throwable tr) {
                    System.out.println(tag + ": " + msg);
                    if (tr != null) tr.printStackTrace();
                }

                /**
                 * send log messages to regular System.out standard out channel.
                 */
                @Override
                public String toString() {
                    return "standard output console";
                }
            };

    private static final OutputChannel OUTPUT_CHANNEL_NONE = new OutputChannel() {

        @Override
        public void print(final int logLevel, final String tag, final String msg) {
            // ignore message
        }

        @Override
        public void print(
                final int logLevel,
                final String tag,
                final String msg,
                final Throwable tr) {
            // ignore message
        }

        /**
         * send logs nowhere.
         */
        @Override
        public String toString() {
            return "no-op";
        }
    };

  /** The current output channel. */
  public static OutputChannel sOutputChannel = OUTPUT_CHANNEL_DEFAULT;

  /** Current output tracing control. */
  public static boolean sTracingEnabled = true;

  /**
   * Controls maskString, sanitize and sanitize_avod_message; when false they return the value's
   * plain string.
   */
  public static boolean sStripSensitiveData = true;

  // prevent instantiation
  private DLog() {}

  /**
   * Appends the arguments to the buffer; byte arrays are written as hex and nested arrays are flattened.
   *
   * @param buffer
   *            the buffer to write into.
   * @param args
   *            args to format.
   */
  public static void addFlattenedArray(
      final StringBuilder buffer, final Object[] args) {
    // args must not be null. Parts are joined with no separator, so ("a", 1) gives "a1".
    for (final Object a : args) {
      if (a == null) {
        buffer.append("null");
      } else if (a instanceof byte[]) {
        final byte[] bytes = (byte[]) a;
        for (int i = 0; i < bytes.length; ++i) {
          // Masking makes the byte unsigned, so byte -1 becomes 255 and is written "ff".
          final int x = bytes[i] & 0xff;
          // Pads to two digits, so byte 10 is written "0a" rather than "a".
          if (x < 16) {
            buffer.append('0');
          }
          buffer.append(Integer.toHexString(x));
        }
      } else if (a instanceof Object[]) {
        // Nested arrays are written in place at any depth, so {"a", {"b", "c"}} gives "abc".
        addFlattenedArray(buffer, (Object[]) a);
      } else {
        buffer.append(a.toString());
      }
    }
  }

  /**
   * Log as error.
   *
   * @param format
   *            The message
   * @param args
   *            Arguments to interpolate in the message
   */
  public static void errorf(final String format, final Object... args) {
      if (sTracingEnabled) {
          // The varargs overload is only picked when arguments are given; a call with just a
          // string resolves to errorf(String), which skips String.format.
          sOutputChannel.print(Log.ERROR, "AmazonVideo", "ERROR: " + String.format(Locale.US, format, args));
      }
  }

  /**
   * Log as error.
   *
   * @param format
   *            The message
   */
  public static void errorf(final String format) {
      if (sTracingEnabled) {
          // The text is not passed through String.format, so a '%' in it is printed as is.
          sOutputChannel.print(Log.ERROR, "AmazonVideo", "ERROR: " + format);
      }
  }

  /**
   * Log exception as a string.
   *
   * @param ex
   *            The exception.
   * @param format
   *            The message
   * @param args
   *            Arguments to interpolate in the message
   */
  public static void exceptionf(
      final Throwable ex, final String format, final Object... args) {
      if (sTracingEnabled) {
          // ex must not be null. stackFrame(1) names the method that called exceptionf, and a null
          // exception message is written as "null".
          sOutputChannel.print(Log.ERROR, "AmazonVideo", "EXCEPTION " + ex.getClass().getSimpleName() + " in "
              + stackFrame(1) + ": " + String.format(Locale.US, format, args) + ": " + ex.getMessage());
      }
  }

  /**
   * Log exception as a string.
   *
   * @param ex
   *            The exception.
   */
  @Deprecated
  public static void exceptionf(final Throwable ex) {
      if (sTracingEnabled) {
          sOutputChannel.print(Log.ERROR, "AmazonVideo", "EXCEPTION " + ex.getClass().getSimpleName() + " in "
              + stackFrame(1) + ": " + ex.getMessage());
      }
  }

  /**
   * Log as info.
   *
   * @param format
   *            The message
   */
  public static void logf(final String format) {
      if (sTracingEnabled) {
          // With a single string, makeText returns the string unchanged, so '%' is not treated as
          // a format specifier here.
          final String logLine = makeText(format);
          sOutputChannel.print(Log.INFO, "AmazonVideo", logLine);
      }
  }

  /**
   * Log as info.
   *
   * @param format
   *            The message
   * @param arg0
   *            Argument to interpolate in the message
   */
  public static void logf(final String format, final Object arg0) {
      if (sTracingEnabled) {
          // Locale.US keeps number formatting the same on every device locale, e.g. 1.5 never
          // becomes "1,5".
          final String logLine = String.format(Locale.US, format, arg0);
          sOutputChannel.print(Log.INFO, "AmazonVideo", logLine);
     }
  }

  /**
   * Log as info.
   *
   * @param format
   *            The message
   * @param arg0
   *            Argument to interpolate in the message
   * @param arg1
   *            Argument to interpolate in the message
   */
  public static void logf(
      final String format, final Object arg0, final Object arg1) {
      if (sTracingEnabled) {
          final String logLine = String.format(Locale.US, format, arg0, arg1);
          sOutputChannel.print(Log.INFO, "AmazonVideo", logLine);
      }
  }

  /**
   * Log as info.
   *
   * @param format
   *            The message
   * @param arg0
   *            Argument to interpolate in the message
   * @param arg1
   *            Argument to interpolate in the message
   * @param arg2
   *            Argument to interpolate in the message
   */
  public static void logf(
      final String format, final Object arg0, final Object arg1, final Object arg2) {
      if (sTracingEnabled) {
          final String logLine = String.format(Locale.US, format, arg0, arg1, arg2);
          sOutputChannel.print(Log.INFO, "AmazonVideo", logLine);
      }
  }

  /**
   * Log as info.
   *
   * @param format
   *            The message
   * @param arg0
   *            Argument to interpolate in the message
   * @param arg1
   *            Argument to interpolate in the message
   * @param arg2
   *            Argument to interpolate in the message
   * @param arg3
   *            Argument to interpolate in the message
   */
  public static void logf(
      final String format,
      final Object arg0,
      final Object arg1,
      final Object arg2,
      final Object arg3) {
      if (sTracingEnabled) {
          final String logLine = String.format(Locale.US, format, arg0, arg1, arg2, arg3);
          sOutputChannel.print(Log.INFO, "AmazonVideo", logLine);
      }
  }

  /**
   * Log as info.
   *
   * @param format
   *            The message
   * @param arg0
   *            Argument to interpolate in the message
   * @param arg1
   *            Argument to interpolate in the message
   * @param arg2
   *            Argument to interpolate in the message
   * @param arg3
   *            Argument to interpolate in the message
   * @param arg4
   *            Argument to interpolate in the message
   */
  public static void logf(
      final String format,
      final Object arg0,
      final Object arg1,
      final Object arg2,
      final Object arg3,
      final Object arg4) {
      if (sTracingEnabled) {
          final String logLine = String.format(
                  Locale.US,
                  format,
                  arg0,
                  arg1,
                  arg2,
                  arg3,
                  arg4);
          sOutputChannel.print(Log.INFO, "AmazonVideo", logLine);
      }
  }

  /**
   * Log as info.
   *
   * @param format
   *            The message
   * @param arg0
   *            Argument to interpolate in the message
   * @param arg1
   *            Argument to interpolate in the message
   * @param arg2
   *            Argument to interpolate in the message
   * @param arg3
   *            Argument to interpolate in the message
   * @param arg4
   *            Argument to interpolate in the message
   * @param arg5
   *            Argument to interpolate in the message
   */
  public static void logf(
      final String format,
      final Object arg0,
      final Object arg1,
      final Object arg2,
      final Object arg3,
      final Object arg4,
      final Object arg5) {
      if (sTracingEnabled) {
          final String logLine = String.format(
                  Locale.US,
                  format,
                  arg0,
                  arg1,
                  arg2,
                  arg3,
                  arg4,
                  arg5);
          sOutputChannel.print(Log.INFO, "AmazonVideo", logLine);
      }
  }

  /**
   * Log as info.
   *
   * @param format
   *            The message
   * @param arg0
   *            Argument to interpolate in the message
   * @param arg1
   *            Argument to interpolate in the message
   * @param arg2
   *            Argument to interpolate in the message
   * @param arg3
   *            Argument to interpolate in the message
   * @param arg4
   *            Argument to interpolate in the message
   * @param arg5
   *            Argument to interpolate in the message
   * @param arg6
   *            Argument to interpolate in the message
   */
  public static void logf(
      final String format,
      final Object arg0,
      final Object arg1,
      final Object arg2,
      final Object arg3,
      final Object arg4,
      final Object arg5,
      final Object arg6) {
      if (sTracingEnabled) {
          final String logLine = String.format(
                  Locale.US,
                  format,
                  arg0,
                  arg1,
                  arg2,
                  arg3,
                  arg4,
                  arg5,
                  arg6);
          sOutputChannel.print(Log.INFO, "AmazonVideo", logLine);
      }
  }

  /**
   * Log a large string broken up into 100 character chunks with information
   * of character range before the message string.
   *
   * @param tag
   *            Log header
   * @param logString
   *            Message to log
   */
  public static void logHugeString(final String tag, final String logString) {
      if (sTracingEnabled) {
          int startOffset = 0;
          final int stringLength = logString.length();
          // The range is half-open, so the first line reads "tag[0-100): ..." and the next starts
          // at 100.
          final String msg = tag.concat("[%d-%d): %s");
          // A do-while logs at least once, so an empty string still gives the line "tag[0-0): ".
          do {
              final int endOffset = Math.min(stringLength, startOffset + 100);
              final String logLine = String.format(
                      Locale.US,
                      msg,
                      startOffset,
                      endOffset,
                      logString.substring(startOffset, endOffset));
              // These lines are logged at DEBUG level, which ANDROID_LOG does not forward; they
              // only show on a channel that prints every level.
              sOutputChannel.print(Log.DEBUG, "AmazonVideo", logLine);
              startOffset = endOffset;
          } while (startOffset < stringLength);
      }
  }

    /**
     * Create a logging message by concatenating the arguments in order.
     *
     * @param messageParts
     *            The objects to include in the message.
     * @return a logging message combining the pieces in order.
     */
    public static String makeText(final Object... messageParts) {
        // A single byte array or nested array goes through the flattening path, so a single byte[]
        // becomes hex and not an array identity string.
        if (messageParts.length == 1 && messageParts[0] instanceof byte[]
                || messageParts.length == 1 && messageParts[0] instanceof Object[]) {
            final StringBuilder buffer = new StringBuilder(512);
            addFlattenedArray(buffer, messageParts);
            return buffer.toString();
        } else if (messageParts.length == 1) {
            // A single null part yields "null".
            return String.valueOf(messageParts[0]);
        } else {
            // Two or more parts are concatenated with no separator, and null parts are written as
            // "null".
            final StringBuilder buffer = new StringBuilder(512);
            addFlattenedArray(buffer, messageParts);
            return buffer.toString();
        }
    }

  /**
   * Hide a private value, for example in log files.
   *
   * @param value
   *            The value to be hidden.
   * @return
   *         <ul>
   *         <li>"null" if value is null</li>
   *         <li>"" if value is ""</li>
   *         <li>"xxaivxx" if sensitive data is stripped, otherwise the value's string</li>
   *         </ul>
   */
  public static final String maskString(final Object value) {
    if (value == null) {
      return "null";
    }
    // Only an empty String is passed through unmasked; any other value, even one whose string is
    // empty, is masked.
    if (value instanceof String && Objects.equal(value, "")) {
      return "";
    }
    return sStripSensitiveData ? "xxaivxx" : value.toString();
  }

  /**
   * Log as warning.
   *
   * @param format
   *            The message
   */
  public static void warnf(final String format) {
      if (sTracingEnabled) {
          sOutputChannel.print(Log.WARN, "AmazonVideo", "Warning: " + format);
      }
  }

  /**
   * Log as warning.
   *
   * @param format
   *            The message
   * @param args
   *            Arguments to interpolate in the message
   */
  public static void warnf(final String format, final Object... args) {
      if (sTracingEnabled) {
          sOutputChannel.print(Log.WARN, "AmazonVideo", "Warning: " + String.format(Locale.US, format, args));
      }
  }

  /**
   * Levels of {@link #isLoggable(LogLevel)}, by their android.util.Log priority.
   */
  public enum LogLevel {
      VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

      public final int mPriority;

      LogLevel(final int priority) {
          mPriority = priority;
      }
  }

  /**
   * @return whether messages of this level are printed; lets callers skip building costly ones.
   */
  public static boolean isLoggable(final LogLevel level) {
      return sTracingEnabled && Log.isLoggable("AmazonVideo", level.mPriority);
  }

  /**
   * Log as a warning, with the exception's type and message.
   */
  public static void warnException(final String message, final Throwable ex) {
      if (sTracingEnabled) {
          sOutputChannel.print(Log.WARN, "AmazonVideo", "Warning: " + message + ": "
              + ex.getClass().getSimpleName() + ": " + ex.getMessage());
      }
  }

  /**
   * Log as debug.
   */
  public static void debugf(final String format, final Object... args) {
      printf(Log.DEBUG, "", format, args);
  }

  /**
   * Log as debug; for messages meant only for development.
   */
  public static void devf(final String format, final Object... args) {
      printf(Log.DEBUG, "Dev: ", format, args);
  }

  /**
   * Log as verbose, on entering a step.
   */
  public static void enterf(final String format, final Object... args) {
      printf(Log.VERBOSE, "Enter: ", format, args);
  }

  /**
   * Log as verbose.
   */
  public static void finestf(final String format, final Object... args) {
      printf(Log.VERBOSE, "", format, args);
  }

  private static void printf(final int priority, final String prefix, final String format, final Object... args) {
      if (sTracingEnabled) {
          // Without arguments the text is printed as is, so a '%' in it is not a format specifier.
          sOutputChannel.print(priority, "AmazonVideo", prefix + (args.length == 0 ? format : String.format(Locale.US, format, args)));
      }
  }

  /**
   * Shorten a value that may contain private data, for example in log files.
   *
   * @param value
   *            The value to be obscured.
   * @param onlyLength
   *            The maximum number of leading characters to keep; at most half of the string is kept.
   * @return
   *         <ul>
   *         <li>null if value is null</li>
   *         <li>the value's string if sensitive data is not stripped</li>
   *         <li>otherwise the kept leading characters followed by "..."</li>
   *         </ul>
   */
  public static String sanitize(final Object value, final int onlyLength) {
    String obscured = value != null ? value.toString() : null;
    if (sStripSensitiveData && value != null) {
      final String valueString = value.toString();
      // Keeps at most half of the string, e.g. "ABCDEFGH" with onlyLength 6 keeps 4 characters and
      // gives "ABCD...". onlyLength must not be negative.
      final int length = Math.min(onlyLength, valueString.length() / 2);
      obscured = valueString.substring(0, length) + "...";
    }
    return obscured;
  }

  /**
   * Tool for cleansing log output of potentially sensitive information.
   *
   * @param message
   *            message to be cleansed.
   *
   * @return Filtered message for cleansed data <REMOVED>
   */
  public static String sanitize_avod_message(final Object message) {
    // Setup a bunch of patterns to search for and filter out.
    final String[] pattern =
        new String[] {
          "deviceID=[^&]*", "deviceId=[^&]*", "sprefix=[^&]*", "query=[^&]*", "bulkActions=[^&]*",
          "\"url\":\"http[^\"]*", "customer A[A-Z0-9]*",
          "pin=[^&]*", "customerId=[^&]+", "networkId=[^&]+",
          "\\((\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\)", "phrase=[^&]+"
        };

    String obscured = message != null ? message.toString() : null;
    // The patterns are regular expressions applied in order, each to the output of the one before.
    if (sStripSensitiveData && message != null) {
      obscured = message.toString();

      for (int i = 0; i < pattern.length; ++i) {
        // "[^&]*" stops at the next '&', so "deviceId=abc&x=1" becomes "<REMOVED>&x=1"; patterns
        // ending in '+' need at least one character to match.
        obscured = obscured.replaceAll(pattern[i], "<REMOVED>");
      }
    }
    return obscured;
  }

  /**
   * Gets a short description of a stack frame.
   *
   * @param level
   *            Depth of the frame relative to this routine. 0 is the caller of this routine.
   * @return Stack frame description.
   */
  public static String stackFrame(final int level) {
    // ste[0] is this method, so index level + 1 makes level 0 the caller.
    final StackTraceElement[] ste = (new Throwable()).getStackTrace();
    // The clamp keeps the index at or below the last frame for a level that is too deep; level
    // must be at least -1.
    final StackTraceElement se = ste[Math.min(level, ste.length - 2) + 1];
    final String[] classNameParts = se.getClassName().split("\\.");
    // Keeps only the simple class name, e.g. "com.x.Foo" and "bar" give "Foo.bar".
    return classNameParts[classNameParts.length - 1] + "." + se.getMethodName();
  }

  /**
   * Destination for log output.
   */
  public interface OutputChannel {

    /**
     * @param logLevel
     *            the log level
     * @param tag
     *            the log entry tag
     * @param msg
     *            the message.
     */
    void print(int logLevel, String tag, String msg);

    /**
     * @param logLevel
     *            the log level
     * @param tag
     *            the log entry tag
     * @param msg
     *            the message.
     * @param tr
     *            a throwable.
     */
    void print(int logLevel, String tag, String msg, Throwable tr);
  }
}
