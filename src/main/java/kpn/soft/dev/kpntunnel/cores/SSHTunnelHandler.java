/*
 * Runs on the main looper, so messages sent from worker threads such as ConnectThread start or
 * stop the VPN service on the main thread; the action string tells Tun2SocksService which.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class SSHTunnelHandler extends Handler
{
	final SSHTunnelService service;
	SSHTunnelHandler(SSHTunnelService service)
	{
		super(Looper.getMainLooper());
		this.service = service;
	}
	
	// 0 stops the vpn service, any other starts it
	@Override
	public void handleMessage(Message msg)
	{
		Intent intent = new Intent(service, Tun2SocksService.class);
		intent.setAction(msg.what == 0 ? "STOP_VPN_SERVICE" : "START_VPN_SERVICE");
		service.startService(intent);
	}
}
