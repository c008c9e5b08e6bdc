package kpn.soft.dev.kpntunnel.cores;

// the tun interface's address, with tun2socks' router in the same /24
class TunAddressProvider
{
	final private String address = "10.8.0.1";
	
	String getAddress()
	{
		return address;
	}
	
	String getGateway()
	{
		return address.substring(0, address.lastIndexOf('.')) + ".2";
	}
	
	int getPrefixLength()
	{
		return 24;
	}
}
