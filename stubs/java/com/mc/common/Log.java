// Replacement for the Studio's common logger: writes to standard error.
package com.mc.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static logger. Errors are always written; debug messages of level n only when the
 * setting {@code log.debugLevel} is at least n.
 */
public class Log
{
	private static int s_debugLevel = -1;

	public static void error(String msg)
	{
		write("ERROR", null, msg, null);
	}

	public static void error(Throwable t)
	{
		write("ERROR", null, null, t);
	}

	public static void error(String msg, Throwable t)
	{
		write("ERROR", null, msg, t);
	}

	public static void error(String category, String msg)
	{
		write("ERROR", category, msg, null);
	}

	public static void debug1(String category, String msg)
	{
		debug(1, category, msg);
	}

	public static void debug2(String category, String msg)
	{
		debug(2, category, msg);
	}

	public static void debug3(String category, String msg)
	{
		debug(3, category, msg);
	}

	private static void debug(int level, String category, String msg)
	{
		if (s_debugLevel < 0) {
			s_debugLevel = Config.get("log.debugLevel", 0);
		}
		if (level <= s_debugLevel) {
			write("DEBUG" + level, category, msg, null);
		}
	}

	private static synchronized void write(String level, String category, String msg, Throwable t)
	{
		StringBuilder line = new StringBuilder();
		line.append(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())).append(' ').append(level);
		if (category != null) {
			line.append(" [").append(category).append(']');
		}
		if (msg != null) {
			line.append(' ').append(msg);
		}
		System.err.println(line);
		if (t != null) {
			t.printStackTrace();
		}
	}
}
