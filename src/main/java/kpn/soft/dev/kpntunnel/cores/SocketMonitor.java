/*
 * Polls by opening and closing a connection with a one-second timeout and logs only when the
 * result flips, so a steady state writes nothing.
 */
package kpn.soft.dev.kpntunnel.cores;

import java.net.InetSocketAddress;
import java.net.Socket;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.Log;

// checks every few seconds that the local proxy port still accepts connections
class SocketMonitor extends Thread
{
	private volatile boolean running = true;
	
	@Override
	public void run()
	{
		// Starts as not answering, so the first success logs that the proxy answers.
		boolean answering = false;
		while(running)
		{
			boolean accepted = true;
			try
			{
				Socket socket = new Socket();
				// The port is read from the settings on every round.
				socket.connect(new InetSocketAddress("127.0.0.1", App.getLocalProxyPort()), 1000);
				socket.close();
			}
			catch(Exception ex)
			{
				accepted = false;
			}
			
			if(accepted != answering)
			{
				answering = accepted;
				Log.write("Socket Monitor", answering ? "Local proxy is answering" : "Local proxy stopped answering");
			}
			
			try
			{
				Thread.sleep(3000);
			}
			catch(InterruptedException ex)
			{
				//stopMonitor
			}
		}
	}
	
	void stopMonitor()
	{
		running = false;
		// The interrupt cuts the three-second sleep short so the loop sees running is false at
		// once.
		interrupt();
	}
}
