/*
 * Holds an API level flag computed at class load, a log masking helper, and the pending intent
 * that reopens MainActivity.
 */
package kpn.soft.dev.kpntunnel.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kpn.soft.dev.kpntunnel.MainActivity;

public class Utils
{
	public static final boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	
	// hides a host:port in the log, keeping only the separator
	public static String mask(String hostPort)
	{
		return hostPort.replaceAll("[^:]", "*");
	}
	
	public static PendingIntent getLaunchIntent(Context context)
	{
		return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
	}
}
