/*
 * Keeps one static callback, replaced by each new instance; setStatus drops statuses while none is
 * set.
 */
package kpn.soft.dev.kpntunnel.cores;

public class StatusNotifier
{
	private static TunnelCallback callback = null;
	
	public StatusNotifier(TunnelCallback tunnelCallback)
	{
		callback = tunnelCallback;
	}
	
	public static void setStatus(int status)
	{
		if(callback != null)
			callback.onStatusChanged(status);
	}
}
