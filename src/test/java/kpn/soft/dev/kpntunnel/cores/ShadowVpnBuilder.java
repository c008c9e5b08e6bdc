/*
 * Robolectric shadow for VpnService.Builder. It appends each address, route and DNS server it is
 * given to one static list as a string. establish answers with the read end of a new pipe, so the
 * service gets a descriptor without any VPN device.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Robolectric has no VPN device: records what the builder is given, and establishes a pipe. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder
{
	/**
	 * Static, so entries outlive a test and each test must clear it first. Route entries carry no
	 * prefix word, which is how readers tell them from "address" and "dns" entries.
	 */
	static final List<String> calls = new ArrayList<String>();
	
	@RealObject
	VpnService.Builder builder;
	
	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength)
	{
		calls.add("address " + address + "/" + prefixLength);
		return builder;
	}
	
	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength)
	{
		calls.add(address + "/" + prefixLength);
		return builder;
	}
	
	@Implementation
	protected VpnService.Builder addDnsServer(String address)
	{
		calls.add("dns " + address);
		return builder;
	}
	
	@Implementation
	protected ParcelFileDescriptor establish() throws IOException
	{
		return ParcelFileDescriptor.createPipe()[0];
	}
}
