/*
 * Runs a local HTTP CONNECT proxy: the constructor binds a loopback port, run accepts clients, and
 * every connection gets one relay thread per direction. A client's thread first reads the request,
 * dials the target, replies 200 or 502 and starts the reverse relay, then copies the client's
 * bytes onward. All open sockets sit in a shared set so stopWorker can close the listener and
 * every relay at once.
 */
package kpn.soft.dev.kpntunnel.cores;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.Log;

// the local http proxy: answers each CONNECT host:port by connecting there and relaying both ways
class SocketWorker extends Thread
{
	final private String tag = "Local Proxy";
	private ServerSocket server = null;
	/**
	 * A copy-on-write set, so relay threads can add and remove sockets while stopWorker iterates
	 * over it.
	 */
	private final Set<Socket> sockets = new CopyOnWriteArraySet<Socket>();
	
	// listens from the start, before the tunnel connects
	SocketWorker(SocketService service)
	{
		try
		{
			// Backlog of 50, bound to loopback only; if binding fails server stays null and run
			// returns at once.
			server = new ServerSocket(App.getLocalProxyPort(), 50, InetAddress.getByName("127.0.0.1"));
			Log.write(tag, "Local proxy listening to 127.0.0.1:" + App.getLocalProxyPort());
		}
		catch(Exception ex)
		{
			Log.write(tag, ex.getMessage());
		}
	}
	
	@Override
	public void run()
	{
		try
		{
			while(server != null)
				relay(server.accept(), null);
		}
		catch(IOException ex)
		{
			// stopWorker closing the server makes accept throw; that expected case isn't logged.
			if(!server.isClosed())
				Log.write(tag, ex.getMessage());
		}
	}
	
	// copies from one socket to the other until either ends, then closes both; a client first gets its target
	private void relay(final Socket from, final Socket to)
	{
		sockets.add(from);
		new Thread()
		{
			@Override
			public void run()
			{
				// A null target marks a client connection whose target is still to be dialed.
				Socket target = to;
				try
				{
					InputStream input = from.getInputStream();
					if(target == null)
						target = connect(from, input);
					OutputStream output = target.getOutputStream();
					byte[] buffer = new byte[8192];
					// Copies until end of stream or an error in either socket.
					for(int count = input.read(buffer); count != -1; count = input.read(buffer))
						output.write(buffer, 0, count);
				}
				catch(IOException ex)
				{
					//closed
				}
				// Closing both sockets makes the opposite direction's read fail too, so both relay
				// threads end together.
				close(from);
				if(target != null)
					close(target);
			}
		}.start();
	}
	
	// answers the CONNECT request, relaying the target's answers
	private Socket connect(Socket client, InputStream input) throws IOException
	{
		// A request line such as "CONNECT host:443 HTTP/1.1" splits into the method, the target
		// and the version.
		String[] request = readLine(input).split(" ");
		while(readLine(input).length() > 0); //headers
		if(request.length < 2 || !request[0].equalsIgnoreCase("CONNECT"))
			throw new IOException("not a CONNECT request");
		
		// The last colon splits host from port: "host:443" gives host "host" and port 443; with no
		// colon the substring call throws inside the try and the client gets 502.
		int colon = request[1].lastIndexOf(':');
		Socket target = new Socket();
		try
		{
			// The configured timeout is in seconds, hence the factor of 1000.
			target.connect(new InetSocketAddress(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1))), App.getConnectTimeout() * 1000);
		}
		catch(Exception ex)
		{
			Log.write(tag, "Can't connect to " + request[1] + ": " + ex.getMessage());
			client.getOutputStream().write("HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes());
			throw new IOException(ex);
		}
		client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
		// Starts the target-to-client direction; the calling thread goes on copying client to
		// target.
		relay(target, client);
		return target;
	}
	
	private static String readLine(InputStream input) throws IOException
	{
		StringBuilder line = new StringBuilder();
		// Carriage returns are dropped, so CRLF and bare LF lines read the same; end of stream
		// returns what was read so far.
		for(int c = input.read(); c != -1 && c != '\n'; c = input.read())
			if(c != '\r')
				line.append((char) c);
		return line.toString();
	}
	
	private void close(Socket socket)
	{
		sockets.remove(socket);
		try
		{
			socket.close();
		}
		catch(IOException ex)
		{
			//skip
		}
	}
	
	void stopWorker()
	{
		try
		{
			if(server != null)
				server.close();
		}
		catch(IOException ex)
		{
			//skip
		}
		// close removes each socket from the set during this loop, which the copy-on-write set
		// allows.
		for(Socket socket : sockets)
			close(socket);
	}
}
