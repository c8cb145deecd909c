/*
 * A singleton enum that routes static helper calls to a swappable Utils strategy and reads version
 * data from the package manager. Every forwarding method reads INSTANCE.runtimeUtils at call time.
 * That field starts as ReleaseUtils, which logs and continues, and setRuntimeUtils can put
 * DebugUtils in its place, which throws RuntimeException from the OrDie methods and shows values
 * in full. The version helpers use no strategy and read the app's own package info.
 */
package com.amazon.firecard.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Objects;

public enum RuntimeUtils {
  INSTANCE;
  
  /**
   * Separates the package prefix from the version inside the metadata value.
   */
  private static final String BRAZIL_PACKAGE_NAME_VERSION_SEPARATOR = "-";
  /**
   * For the prefix "Foo", the metadata key is "F_C.version.Foo".
   */
  private static final String BRAZIL_PACKAGE_VERSION_MANIFEST_KEY_PATTERN = "F_C.version.%s";
  private static final String TAG = FireLog.getTag(RuntimeUtils.class);
  /**
   * Default strategy, used until setRuntimeUtils replaces it.
   */
  private Utils runtimeUtils = new ReleaseUtils();

  /**
   * Returns null when the package is not found. The log is written only when ERROR is loggable,
   * and null is returned either way.
   */
  public static Integer getAppVersionCode(Context context) {
    try {
      return Integer.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
    } catch (PackageManager.NameNotFoundException ex) {
      String tag = TAG;
      if (FireLog.isLoggable(tag, Log.ERROR)) {
        FireLog.e(tag, "Error while finding package name", ex);
        return null;
      }
      return null;
    }
  }

  public static String getAppVersionName(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException ex) {
      String tag = TAG;
      if (FireLog.isLoggable(tag, Log.ERROR)) {
        FireLog.e(tag, "Error while finding package name", ex);
        return null;
      }
      return null;
    }
  }

  /**
   * With a prefix, reads the app's manifest metadata. For the prefix "Foo" and the value
   * "Foo-1.2.3", "1.2.3" is parsed. The value "Bar-1.0", a missing key, or missing metadata gives
   * defaultBrazilVersion. With a null prefix, the app's versionName is parsed.
   */
  public static BrazilVersion getBrazilVersion(Context context, String brazilPackagePrefix, BrazilVersion defaultBrazilVersion) {
    if (brazilPackagePrefix != null) {
      try {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        if (info == null) {
          return defaultBrazilVersion;
        }
        Bundle metaData = info.metaData;
        if (metaData == null) {
          return defaultBrazilVersion;
        }
        String brazilVersionString = metaData.getString(String.format(BRAZIL_PACKAGE_VERSION_MANIFEST_KEY_PATTERN, brazilPackagePrefix));
        if (brazilVersionString != null) {
          if (!brazilVersionString.startsWith(brazilPackagePrefix + BRAZIL_PACKAGE_NAME_VERSION_SEPARATOR)) {
            return defaultBrazilVersion;
          }
          // Adding 1 to the prefix length skips the prefix and the "-" separator.
          return BrazilVersion.parseVersionPrefix(brazilVersionString.substring(brazilPackagePrefix.length() + 1), defaultBrazilVersion);
        }
        return defaultBrazilVersion;
      } catch (PackageManager.NameNotFoundException e) {
        // Returns null here rather than the default, so callers must handle null.
        return null;
      }
    } else {
      return BrazilVersion.parseVersionPrefix(getAppVersionName(context), defaultBrazilVersion);
    }
  }

  /**
   * The result depends on the strategy: a hash-code string under ReleaseUtils, the full toString
   * under DebugUtils.
   */
  @Deprecated
  public static String hash(Object obj) {
    return INSTANCE.runtimeUtils.hash(obj);
  }

  public static boolean isDebuggable() {
    return INSTANCE.runtimeUtils.isDebuggable();
  }

  public static boolean isInternalApk() {
    return INSTANCE.runtimeUtils.isInternalApk();
  }

  public static String obscure(Object obj) {
    return INSTANCE.runtimeUtils.obscure(obj);
  }

  /**
   * Returns the old strategy so a caller can put it back after swapping.
   */
  public static Utils setRuntimeUtils(Utils utils) {
    RuntimeUtils instance = INSTANCE;
    Utils previous = instance.runtimeUtils;
    instance.runtimeUtils = utils;
    return previous;
  }

  public static void warnOrDie(String tag, String message) {
    INSTANCE.runtimeUtils.warnOrDie(tag, message);
  }

  public static void warnOrWtf(String tag, String message, Throwable exception) {
    INSTANCE.runtimeUtils.warnOrWtf(tag, message, exception);
  }

  public static void wtfOrDie(String tag, String message) {
    INSTANCE.runtimeUtils.wtfOrDie(tag, message);
  }

  public static void warnOrDie(String tag, String message, Throwable exception) {
    INSTANCE.runtimeUtils.warnOrDie(tag, message, exception);
  }

  public static void wtfOrDie(String tag, String message, Throwable exception) {
    INSTANCE.runtimeUtils.wtfOrDie(tag, message, exception);
  }

  /**
   * The OrDie methods may throw, depending on the implementation. warnOrWtf throws in neither
   * implementation shown.
   */
  public interface Utils {
    String hash(Object obj);

    boolean isDebuggable();

    boolean isInternalApk();

    String obscure(Object obj);

    void warnOrDie(String tag, String message);

    void warnOrDie(String tag, String message, Throwable exception);

    void warnOrWtf(String tag, String message, Throwable exception);

    void wtfOrDie(String tag, String message);

    void wtfOrDie(String tag, String message, Throwable exception);
  }

  /**
   * Never throws. The warn methods log at ERROR only when that level is loggable, and the wtf
   * methods always call Log.wtf. hash and obscure reveal only a hash code.
   */
  public static class ReleaseUtils implements Utils {
    public boolean isInternalApk = false;

    public ReleaseUtils() {
      this(false);
    }

    public ReleaseUtils(boolean isInternalApk) {
      this.isInternalApk = isInternalApk;
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public String hash(Object obj) {
      // Objects.hashCode gives 0 for null, so null becomes "0".
      return Integer.toString(Objects.hashCode(obj));
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public String obscure(Object obj) {
      return Integer.toString(Objects.hashCode(obj));
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public boolean isInternalApk() {
      return this.isInternalApk;
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public boolean isDebuggable() {
      // Always false, whatever isInternalApk holds.
      return false;
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public void warnOrDie(String tag, String message) {
      if (FireLog.isLoggable(tag, Log.ERROR)) {
        FireLog.e(tag, message);
      }
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public void wtfOrDie(String tag, String message) {
      Log.wtf(tag, message);
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public void warnOrWtf(String tag, String message, Throwable exception) {
      if (FireLog.isLoggable(tag, Log.ERROR)) {
        FireLog.e(tag, message, exception);
      }
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public void warnOrDie(String tag, String message, Throwable exception) {
      if (FireLog.isLoggable(tag, Log.ERROR)) {
        FireLog.e(tag, message, exception);
      }
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public void wtfOrDie(String tag, String message, Throwable exception) {
      Log.wtf(tag, message, exception);
    }
  }

  /**
   * Makes the OrDie methods fail loudly: each one throws a RuntimeException with the message "tag
   * : message". warnOrWtf only calls Log.wtf.
   */
  public static class DebugUtils implements Utils {
    public boolean isInternalApk = false;

    public DebugUtils() {
      this(false);
    }

    public DebugUtils(boolean isInternalApk) {
      this.isInternalApk = isInternalApk;
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public String hash(Object obj) {
      // Objects.toString gives "null" for a null argument.
      return Objects.toString(obj);
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public String obscure(Object obj) {
      return Objects.toString(obj);
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public boolean isInternalApk() {
      return this.isInternalApk;
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public boolean isDebuggable() {
      return true;
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public void warnOrDie(String tag, String message) {
      // With the tag "Db" and the message "x", the exception message is "Db : x".
      throw new RuntimeException(tag + " : " + message);
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public void wtfOrDie(String tag, String message) {
      throw new RuntimeException(tag + " : " + message);
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public void warnOrWtf(String tag, String message, Throwable exception) {
      Log.wtf(tag, message, exception);
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public void warnOrDie(String tag, String message, Throwable exception) {
      throw new RuntimeException(tag + " : " + message, exception);
    }

    @Override // com.amazon.firecard.utility.RuntimeUtils.Utils
    public void wtfOrDie(String tag, String message, Throwable exception) {
      throw new RuntimeException(tag + " : " + message, exception);
    }
  }
}
