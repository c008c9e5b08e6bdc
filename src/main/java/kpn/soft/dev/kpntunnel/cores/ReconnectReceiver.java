/*
 * On any broadcast it marks a reconnect as pending and drops the SSH connection, leaving the rest
 * to the service.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ReconnectReceiver extends BroadcastReceiver
{
	final SSHTunnelService service;
	ReconnectReceiver(SSHTunnelService service)
	{
		this.service = service;
	}
	
	// dropping the connection makes connectionLost reconnect
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Set before disconnecting, so the loss is seen as a requested reconnect.
		service.reconnectPending = true;
		service.disconnect();
	}
}
