/*
 * Resolves overlapping include and exclude routes into a flat list of included blocks with no
 * overlap.
 */
package kpn.soft.dev.kpntunnel.cores;

import java.util.ArrayList;
import java.util.List;

// each address is routed when the most specific route added for it includes it
class RouteTable
{
	private final List<RouteMatcher> added = new ArrayList<RouteMatcher>();
	
	void add(Route route, boolean include)
	{
		added.add(new RouteMatcher(route, include));
	}
	
	List<RouteMatcher> getRoutes()
	{
		List<RouteMatcher> routes = new ArrayList<RouteMatcher>();
		// The whole address space starts excluded, so only added include routes can produce
		// output.
		collect(new RouteMatcher(new Route("0.0.0.0", 0), false), routes);
		return routes;
	}
	
	// a block is split in halves while an added route lies inside
	private void collect(RouteMatcher block, List<RouteMatcher> routes)
	{
		boolean include = block.include;
		boolean split = false;
		for(RouteMatcher route : added)
		{
			// An added route equal to the block sets its state, overriding what the block
			// inherited from its parent.
			if(route.prefixLength == block.prefixLength && route.network == block.network)
				include = route.include;
			else if(block.contains(route))
				split = true;
		}
		
		if(split)
		{
			int prefixLength = block.prefixLength + 1;
			String upper = RouteMatcher.toAddress(block.network | (1L << (32 - prefixLength)));
			collect(new RouteMatcher(new Route(block.getAddress(), prefixLength), include), routes);
			collect(new RouteMatcher(new Route(upper, prefixLength), include), routes);
		}
		else if(include)
			routes.add(block);
	}
}
