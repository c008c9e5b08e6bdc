package kpn.soft.dev.kpntunnel.natives;

import android.os.ParcelFileDescriptor;

import kpn.soft.dev.kpntunnel.util.Log;

/**
 * Stand-in for the native tun2socks: Start holds the tun descriptor until Stop, moving no packets, and
 * with verbose on logs its configuration.
 */
public class Tun2Socks
{
	private static ParcelFileDescriptor tunInterface = null;
	
	public static synchronized void Start(ParcelFileDescriptor vpnInterface, int mtu, String router, String netmask,
			String socksServer, String udpgwServer, String transparentDns, boolean verbose) throws InterruptedException
	{
		tunInterface = vpnInterface;
		if(verbose)
			Log.write("Tun2Socks", "mtu " + mtu + ", router " + router + ", netmask " + netmask + ", socks " + socksServer
					+ ", udpgw " + udpgwServer + ", dns " + transparentDns);
		while(tunInterface == vpnInterface)
			Tun2Socks.class.wait();
	}
	
	public static synchronized void Stop()
	{
		tunInterface = null;
		Tun2Socks.class.notifyAll();
	}
}
