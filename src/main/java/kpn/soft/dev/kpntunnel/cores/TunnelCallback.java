/*
 * StatusNotifier forwards each status code to the registered implementation.
 */
package kpn.soft.dev.kpntunnel.cores;

public interface TunnelCallback
{
	// 0 connecting, 1 reconnecting, 2 connection lost, 3 socks5, 4 global proxy, 5 vpn service
	void onStatusChanged(int status);
}
