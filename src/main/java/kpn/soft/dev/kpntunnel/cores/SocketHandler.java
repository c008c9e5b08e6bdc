/*
 * Main-looper handler through which the socket service's threads ask for the SSH tunnel service to
 * stop; codes other than 0 are ignored.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class SocketHandler extends Handler
{
	final SocketService service;
	SocketHandler(SocketService service)
	{
		super(Looper.getMainLooper());
		this.service = service;
	}
	
	// 0: the local proxy is gone, so is the tunnel through it
	@Override
	public void handleMessage(Message msg)
	{
		if(msg.what == 0)
			service.stopService(new Intent(service, SSHTunnelService.class));
	}
}
