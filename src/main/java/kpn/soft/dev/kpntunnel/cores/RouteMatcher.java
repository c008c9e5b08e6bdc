/*
 * Turns a Route into a 32-bit network number with host bits cleared, so RouteTable can compare and
 * split blocks.
 */
package kpn.soft.dev.kpntunnel.cores;

// the network of a route, included in the tunnel or not
class RouteMatcher
{
	final long network;
	final int prefixLength;
	final boolean include;
	
	RouteMatcher(Route route, boolean include)
	{
		long address = 0;
		for(String part : route.address.split("\\."))
			address = (address << 8) | Integer.parseInt(part);
		this.prefixLength = route.prefixLength;
		this.network = address & mask(prefixLength);
		this.include = include;
	}
	
	static long mask(int prefixLength)
	{
		// Prefix 24 gives 0xFFFFFF00; prefix 0 shifts every bit past bit 31, so the mask is 0, and
		// prefix 32 gives 0xFFFFFFFF.
		return (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
	}
	
	String getAddress()
	{
		return toAddress(network);
	}
	
	static String toAddress(long address)
	{
		return (address >> 24) + "." + (address >> 16 & 255) + "." + (address >> 8 & 255) + "." + (address & 255);
	}
	
	boolean contains(RouteMatcher route)
	{
		return route.prefixLength >= prefixLength && (route.network & mask(prefixLength)) == network;
	}
}
