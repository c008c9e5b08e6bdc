/*
 * Keeps the default shared preferences in one static field, filled when the application is
 * created, and exposes each setting through a typed static getter. Switches read false and strings
 * read empty when a key is missing, so every getter depends on onCreate having run first.
 */
package kpn.soft.dev.kpntunnel;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class App extends Application
{
	private static SharedPreferences preferences;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Writes the preferences resource's defaults before the field is filled, so the getters
		// find values on a first start; with false, defaults already applied are not read again.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	private static String get(String key)
	{
		return preferences.getString(key, "");
	}
	
	private static boolean is(String key)
	{
		return preferences.getBoolean(key, false);
	}
	
	public static boolean isNotificationSoundEnabled() { return is("notification_sound"); }
	public static boolean isCompressionEnabled() { return is("compression"); }
	public static boolean isHideSensitiveInfo() { return is("hide_sensitive_info"); }
	public static boolean isDnsForwardEnabled() { return is("dns_forward"); }
	public static boolean isCustomDnsEnabled() { return is("custom_dns"); }
	public static boolean isSocketMonitorEnabled() { return is("socket_monitor"); }
	public static boolean isWakelockEnabled() { return is("wakelock"); }
	
	/**
	 * Integer.parseInt throws NumberFormatException when the stored text is empty or not a number;
	 * the same holds for the other int getters.
	 */
	public static int getConnectTimeout() { return Integer.parseInt(get("connect_timeout")); }
	public static String getSshHost() { return get("ssh_host"); }
	public static int getSshPort() { return Integer.parseInt(get("ssh_port")); }
	public static String getSshUser() { return get("ssh_user"); }
	public static String getSshPassword() { return get("ssh_password"); }
	public static int getLocalProxyPort() { return Integer.parseInt(get("local_proxy_port")); }
	public static int getSocksPort() { return Integer.parseInt(get("socks_port")); }
	public static String getDynamicPort() { return get("dynamic_port"); }
	public static String getUdpgwPort() { return get("udpgw_port"); }
	public static String getPrimaryDns() { return get("primary_dns"); }
	public static String getSecondaryDns() { return get("secondary_dns"); }
	
	// socks, global (root proxy) or vpn
	public static String getTunnelMode() { return get("tunnel_mode"); }
}
