/*
 * Static checks used by the VPN mode.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Context;
import android.net.VpnService;

import java.net.Inet4Address;
import java.net.InetAddress;

import kpn.soft.dev.kpntunnel.App;

class VpnPolicy
{
	static boolean isVpnReady(Context context)
	{
		// prepare returns null once this app has VPN consent, so null means ready.
		return VpnService.prepare(context) == null;
	}
	
	// the ssh server's ipv4 address, kept out of the tunnel; null when it can't be resolved
	static String getExcludedAddress()
	{
		try
		{
			// Returns the first IPv4 result and skips IPv6 ones; a lookup failure falls through to
			// null.
			for(InetAddress address : InetAddress.getAllByName(App.getSshHost()))
				if(address instanceof Inet4Address)
					return address.getHostAddress();
		}
		catch(Exception ex)
		{
			//unresolved
		}
		return null;
	}
}
