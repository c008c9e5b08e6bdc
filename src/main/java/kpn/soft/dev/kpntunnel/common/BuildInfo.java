package kpn.soft.dev.kpntunnel.common;

/**
 * The build strings shown in the log header
 */
public class BuildInfo {

	public static final String VERSION = "1.0";

	public static final String BUILD = "1";
}
