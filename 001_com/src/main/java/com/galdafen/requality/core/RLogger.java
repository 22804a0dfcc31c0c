package com.galdafen.requality.core;

/**
 * Logger of the core. The static methods pass messages to the logger that
 * {@link #loggerS} gives; subclasses (e.g. the Eclipse plug-in's) override
 * {@link #lI(String)}, {@link #lE(String)} and {@link #lD(String)}.
 */
public class RLogger {

	/**
	 * Public and replaceable, so a host can swap the source and send every static call to its own
	 * logger.
	 */
	public static LoggerSource loggerS = new LoggerSource();

	public static void logInfo(String s) {
		loggerS.getLogger().lI(s);
	}

	/**
	 * Logs the text of any object, e.g. a checker mark.
	 */
	public static void logInfo(Object o) {
		logInfo(String.valueOf(o));
	}

	public static void logError(String s) {
		loggerS.getLogger().lE(s);
	}

	public static void logError(Exception e) {
		logError(CoreUtils.getTrace(e));
	}

	/**
	 * Logs the message when {@link CoreUtils#DEBUG_LEVEL} is at least the
	 * given level.
	 */
	public static void logDebug(String s, int level) {
		// A call at level 2 is dropped when DEBUG_LEVEL is 1 and logged when it is 2 or more.
		if (CoreUtils.DEBUG_LEVEL >= level)
			loggerS.getLogger().lD(s);
	}

	public void lI(String s) {
		System.out.println(s);
	}

	public void lE(String s) {
		System.err.println(s);
	}

	public void lD(String s) {
		System.out.println(s);
	}
}
