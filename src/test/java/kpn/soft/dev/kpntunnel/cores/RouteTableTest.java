/*
 * Checks RouteTable with nested routes whose addresses carry host bits.
 */
package kpn.soft.dev.kpntunnel.cores;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class RouteTableTest
{
	@Test
	public void theMostSpecificRouteWinsWithHostBitsClear()
	{
		RouteTable table = new RouteTable();
		table.add(new Route("10.0.0.0", 8), false);
		table.add(new Route("10.1.255.255", 16), true);
		table.add(new Route("10.1.2.3", 24), false);
		table.add(new Route("10.1.2.9", 32), true);
		List<String> routes = new ArrayList<String>();
		for(RouteMatcher route : table.getRoutes())
			routes.add(route.getAddress() + "/" + route.prefixLength);
		assertEquals("[10.1.0.0/23, 10.1.2.9/32, 10.1.3.0/24, 10.1.4.0/22, 10.1.8.0/21, 10.1.16.0/20, 10.1.32.0/19, 10.1.64.0/18, 10.1.128.0/17]", routes.toString());
	}
}
