/*
 * Starts in VPN mode with custom DNS servers and udpgw port 7300, then waits for the VPN status
 * and the Tun2Socks configuration log line. It checks the recorded builder calls for the interface
 * address, the DNS servers and which addresses the routes cover. Finally press(2) must stop
 * Tun2SocksService by itself.
 */
package kpn.soft.dev.kpntunnel.cores;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnModeTest extends AppTest
{
	boolean routed(String address)
	{
		for(String call : ShadowVpnBuilder.calls)
		{
			String[] route = call.split("/");
			if(!call.contains(" ") && new RouteMatcher(new Route(route[0], Integer.parseInt(route[1])), true).contains(new RouteMatcher(new Route(address, 32), true)))
				return true;
		}
		return false;
	}
	
	@Test
	public void buildsTheTunnelRunsTun2SocksAndStops() throws Exception
	{
		ShadowVpnBuilder.calls.clear();
		// A null prepare result treats VPN permission as already granted, so start needs no
		// consent activity.
		ShadowVpnService.setPrepareResult(null);
		start(false, "tunnel_mode", "vpn", "custom_dns", "true", "primary_dns", "192.168.1.1", "secondary_dns", "1.1.1.1", "udpgw_port", "7300");
		await(this::status, "Connected (VPN Service)");
		await(this::log, "Tun2Socks: mtu 7300, router 10.8.0.2, netmask 255.255.255.0, socks 127.0.0.1:" + socksPort + ", udpgw 127.0.0.1:7300, dns 0.0.0.0:0");
		assertTrue(ShadowVpnBuilder.calls.containsAll(java.util.Arrays.asList("address 10.8.0.1/24", "dns 192.168.1.1", "dns 1.1.1.1")));
		for(String address : new String[] {"8.8.8.8", "1.1.1.1", "172.32.0.1", "192.168.1.1"})
			assertTrue(address, routed(address));
		for(String address : new String[] {"127.0.0.1", "10.1.2.3", "172.16.5.5", "192.168.1.2", "224.0.0.1", "255.255.255.255"})
			assertFalse(address, routed(address));
		
		press(2);
		await(this::log, "Tun2Socks stoped");
		assertTrue(shadowOf(services.get(Tun2SocksService.class.getName())).isStoppedBySelf());
	}
}
