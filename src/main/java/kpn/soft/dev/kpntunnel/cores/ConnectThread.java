/*
 * Runs the connection steps off the main thread in a fixed order: connect, authenticate, start the
 * socks forwarder, then the dynamic forwarder and the chosen mode's proxy. Any failed early step
 * disconnects and ends the thread, and the service's connected and forwarderRunning flags record
 * how far it got. The dynamic forwarder's outcome never stops the sequence.
 */
package kpn.soft.dev.kpntunnel.cores;

import kpn.soft.dev.kpntunnel.App;

class ConnectThread extends Thread
{
	final SSHTunnelService service;
	ConnectThread(SSHTunnelService service)
	{
		this.service = service;
	}
	
	@Override
	public void run()
	{
		if(!service.connectSsh())
		{
			service.disconnect();
			return;
		}
		service.connected = true;
		
		if(!service.authenticate() || !service.startSocksForwarder())
		{
			service.disconnect();
			return;
		}
		service.forwarderRunning = true;
		service.startDynamicForwarder();
		
		String mode = App.getTunnelMode();
		if(mode.equals("global"))
		{
			service.globalProxyEnabled = service.startGlobalProxy();
			// without root the socks port still serves
			StatusNotifier.setStatus(service.globalProxyEnabled ? 4 : 3);
		}
		else if(mode.equals("vpn"))
			service.handler.sendEmptyMessage(1); //VpnSetupThread sets the status
		else
			StatusNotifier.setStatus(3);
	}
}
