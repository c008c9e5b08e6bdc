package kpn.soft.dev.kpntunnel.natives;

/**
 * Stand-in for the native core library, whose parseValidate decodes the app's strings: this one returns its argument.
 */
public class KPNCore
{
	public static String parseValidate(String text)
	{
		return text;
	}
}
