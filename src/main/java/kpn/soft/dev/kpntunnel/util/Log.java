/*
 * Sends each message to the Android log and, once MainActivity sets a sink, to it as "tag:
 * message".
 */
package kpn.soft.dev.kpntunnel.util;

import kpn.soft.dev.kpntunnel.common.LogSink;

public class Log
{
	private static LogSink sink = null;
	
	public static void setSink(LogSink logSink)
	{
		sink = logSink;
	}
	
	public static void write(String tag, String message)
	{
		android.util.Log.i(tag, String.valueOf(message));
		if(sink != null)
			sink.appendLine(tag + ": " + message);
	}
}
