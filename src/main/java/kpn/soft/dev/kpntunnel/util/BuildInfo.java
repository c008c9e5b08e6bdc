/*
 * App name and version as fixed strings.
 */
package kpn.soft.dev.kpntunnel.util;

public class BuildInfo
{
	public static final String name = "SSH Tunnel";
	public static final String version = "1.0";
}
