/*
 * Opens the listener on its own thread, so a bad or busy dynamic port only logs an error and
 * leaves the tunnel running.
 */
package kpn.soft.dev.kpntunnel.cores;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.DynamicPortForwarder;

import kpn.soft.dev.kpntunnel.util.Log;

// a second socks forwarder on the dynamic port, through the same connection
class DynamicForwarder extends Thread
{
	final Connection connection;
	final String port;
	private DynamicPortForwarder forwarder = null;
	
	DynamicForwarder(Connection connection, String port)
	{
		this.connection = connection;
		this.port = port;
	}
	
	@Override
	public void run()
	{
		try
		{
			// parseInt throws on an empty or non-numeric port, which the catch logs like a bind
			// failure.
			forwarder = connection.createDynamicPortForwarder(Integer.parseInt(port));
			Log.write("Dynamic Forwarder", "Dynamic forwarder listening to 127.0.0.1:" + port);
		}
		catch(Exception ex)
		{
			Log.write("Dynamic Forwarder", ex.getMessage());
		}
	}
	
	void close()
	{
		// forwarder stays null if run failed or hasn't finished, so close then does nothing.
		if(forwarder != null)
			forwarder.close();
	}
}
