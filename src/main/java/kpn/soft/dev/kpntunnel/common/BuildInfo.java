/*
 * Fixed version and build label strings.
 */
package kpn.soft.dev.kpntunnel.common;

public class BuildInfo {

	public static final String VERSION = "1.0";

	public static final String BUILD = "1";
}
