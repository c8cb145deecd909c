package com.amazon.avod.util;

/**
 * Hierarchical and scoped logger for use within the SDK.
 */
public final class SDKPlayerLogger {
	
	public static String concatTemplate(final String template) {
		// For example, "Play" becomes "SDK.Player.Play". Only strings are inserted, so the default
		// locale does not affect the result.
		return String.format("%s.%s", "SDK.Player", template);
	}
	
	/**
     * Logs the template prefixed with the SDK player scope through {@link DLog#logf}.
     */
	public static void log(final String template) {
		DLog.logf(concatTemplate(template));
	}
	
	/**
     * Logs the template prefixed with the SDK player scope through {@link DLog#logf}.
     */
	public static void log(final String template, final Object param) {
		DLog.logf(concatTemplate(template), param);
	}
	
}
