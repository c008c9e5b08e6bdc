/*
 * Plain value pair; the address may carry host bits, which RouteMatcher clears.
 */
package kpn.soft.dev.kpntunnel.cores;

// an ipv4 address with its prefix length
class Route
{
	final String address;
	final int prefixLength;
	
	Route(String address, int prefixLength)
	{
		this.address = address;
		this.prefixLength = prefixLength;
	}
}
