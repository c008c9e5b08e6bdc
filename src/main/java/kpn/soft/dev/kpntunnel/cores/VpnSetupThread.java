/*
 * Builds and runs the VPN session on a worker thread for Tun2SocksService. It configures a
 * VpnService.Builder with an address from TunAddressProvider, routes collected in a RouteTable,
 * optional DNS servers and an allowed-apps list. It then establishes the interface into
 * service.tunInterface and passes it to Tun2Socks.Start with the local SOCKS address and the UDP
 * gateway. The log after that call is written when Start returns. Nothing is built when VpnPolicy
 * gives no excluded address, and any exception is logged and ends the thread.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.net.VpnService;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.util.Log;
import kpn.soft.dev.kpntunnel.util.Utils;

class VpnSetupThread extends Thread
{
	final Tun2SocksService service;
	VpnSetupThread(Tun2SocksService service)
	{
		this.service = service;
	}
	
	@Override
	public void run()
	{
		try
		{
			final TunAddressProvider addressProvider = new TunAddressProvider();
			final RouteTable routeTable = new RouteTable();
			// The excluded address gets its own /32 route below; null skips setup entirely.
			final String tunAddress = VpnPolicy.getExcludedAddress();
			if(tunAddress != null)
			{
				final String address = addressProvider.getAddress();
				final String netmask = "255.255.255.0";
				final String gateway = addressProvider.getGateway();
				
				VpnService.Builder builder = service.new Builder();
				builder.setSession("Spark VPN");
				builder.setMtu(7300);
				
				//setup interface
				builder.addAddress(address, addressProvider.getPrefixLength());
				
				//setup route
				routeTable.add(new Route("0.0.0.0", 0), true);
				
				//add exception address
				routeTable.add(new Route(tunAddress, 32), false);
				
				//Class A private address space
				routeTable.add(new Route("10.0.0.0", 8), false);
				
				//Class C private address
				routeTable.add(new Route("192.168.0.0", 16), false);
				
				//Class B private address
				routeTable.add(new Route("172.16.0.0", 12), false);
				
				if(Utils.isLollipop) //ipv6 and add allowed app supported on lollipop above only
				{
					service.allowIpFamilies(builder);
					
					// The allowed list is applied only without custom DNS; with no list set, every
					// app, this one included, uses the VPN.
					if(!App.isCustomDnsEnabled())
						service.addAllowedApps(builder);
				}
					
				//First DNS-Server, Secondary DNS server
				if(App.isCustomDnsEnabled())
				{
					// Takes precedence over DNS forwarding: with both settings on, only the custom
					// pair is set and routed.
					builder.addDnsServer(App.getPrimaryDns());
					builder.addDnsServer(App.getSecondaryDns());
					
					//route dns servers through the tunnel
					routeTable.add(new Route(App.getPrimaryDns(), 32), true);
					routeTable.add(new Route(App.getSecondaryDns(), 32), true);
					
					Log.write("Custom DNS", "Primary DNS : " + App.getPrimaryDns() + "\n" +
										"Secondary DNS : " + App.getSecondaryDns());
				}
				else if(App.isDnsForwardEnabled())
				{
					builder.addDnsServer("8.8.8.8");
					builder.addDnsServer("8.8.4.4");
					
					//route dns servers through the tunnel
					routeTable.add(new Route("8.8.8.8", 32), true);
					routeTable.add(new Route("8.8.4.4", 32), true);
				}

				final RouteMatcher excludeMulticast = new RouteMatcher(new Route("224.0.0.0", 3), true);
				for(final RouteMatcher route : routeTable.getRoutes())
				{
					try
					{
						if(!excludeMulticast.contains(route))
							builder.addRoute(route.getAddress(), route.prefixLength);
					}
					catch(Exception ex)
					{
						Log.write("VPN Service", "Get ipv4 address error, " + ex.getMessage());
					}
				}
				
				//UDP Gateway
				String udpGwPort = App.getUdpgwPort();
				String transparentDns = App.isDnsForwardEnabled() ? address + ":8395" : "0.0.0.0:0";
				String udpGateway;
				if(udpGwPort.equals(""))
					udpGateway = transparentDns;
				else
				{
					Log.write("UDPGW", "Port : " + udpGwPort);
					udpGateway = "127.0.0.1:" + udpGwPort;
				}
				
				//Set configure intent, so can be used to launch services via settings.
				builder.setConfigureIntent(Utils.getLaunchIntent(service));	
				
				//open tun interface
				service.tunInterface = builder.establish();
				// A null interface is only logged; no status is published and Tun2Socks is not
				// started.
				if (service.tunInterface != null)
				{
					Log.write("Vpn Service", "Tun2Socks started");
					StatusNotifier.setStatus(5);	
					
					String socks5Server = "127.0.0.1:" + App.getSocksPort();
					
					// The same 7300 is passed here as was given to setMtu on the builder.
					Tun2Socks.Start(service.tunInterface, 
									7300, 
									gateway, 
									netmask, 
									socks5Server, 
									udpGateway, 
									transparentDns, 
									true);
					
					Log.write("Vpn Service", "Tun2Socks stoped");	
				}
				else
					Log.write("Vpn Service", "Building vpn interface failed. reboot this device required");
			}
		}
		catch(Exception ex)
		{
			Log.write("Vpn Service", ex.getMessage());
		}
		
		interrupt();
	}
}
