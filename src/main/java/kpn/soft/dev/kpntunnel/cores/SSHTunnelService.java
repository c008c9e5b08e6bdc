/*
 * Runs the SSH tunnel as a foreground Android service and also serves as the SSH library's
 * connection monitor, host key verifier and keyboard-interactive callback. onStartCommand
 * publishes status 0 and starts a ConnectThread. connectSsh, authenticate, startSocksForwarder,
 * startDynamicForwarder and startGlobalProxy are package-visible steps that share the connection
 * field, so connectSsh must succeed before the others use it. Status codes drive the ongoing
 * notification through onStatusChanged. Teardown is split: cleanup removes the receiver, the
 * Tun2Socks signal and the iptables rules, and disconnect closes the forwarders, the connection
 * and the connect thread.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.app.Notification;

import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.KnownHosts;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.util.Log;
import kpn.soft.dev.kpntunnel.util.RootShell;
import kpn.soft.dev.kpntunnel.util.Utils;

public class SSHTunnelService extends Service implements ConnectionMonitor, com.trilead.ssh2.ServerHostKeyVerifier, com.trilead.ssh2.InteractiveCallback, TunnelCallback
{
    /**
     * Weak, so this static never keeps a destroyed service alive; onDestroy clears it, and
     * isRunning also clears it once the instance has been collected.
     */
    private static WeakReference serviceRef = null;

    private Notification.Builder notificationBuilder;
    private com.trilead.ssh2.Connection connection = null;
	private com.trilead.ssh2.DynamicPortForwarder socksForwarder;
	private DynamicForwarder forwarder;
	private BroadcastReceiver reconnectReceiver = null;
	
	final private String tag = "Spark VPN";
	
	/**
	 * Returns true only while the weak reference still holds an instance; finding a collected
	 * referent resets the field to null as a side effect.
	 */
	public static boolean isRunning() 
	{
		boolean result = false;
        if(serviceRef != null) 
        {
            Object service = serviceRef.get();
            if(service == null)
                serviceRef = null;
            else
                result = true;
        }
        return result;
    }
	
	private void attachInstance() 
	{        
        serviceRef = new WeakReference(this);
    }
	
	private void detachInstance() 
    {
        serviceRef = null;
    }
	
	/**
	 * Reuses the one builder for every status. setActions() with no arguments drops any earlier
	 * Reconnect action and setSound(null) mutes it, so only connected states get the action and,
	 * if enabled, the default sound. Calling startForeground again with the same id replaces the
	 * notification already shown.
	 */
	private void startForegroundNotification(String contentText, boolean showReconnect)
	{
		notificationBuilder.setActions();
		notificationBuilder.setContentText(contentText);
		notificationBuilder.setTicker(contentText);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setSound(null);
		notificationBuilder.setAutoCancel(false);
		
		if(showReconnect)
		{
			// Connected states register a ReconnectReceiver for the RECONNECT_SSHTUNNEL broadcast;
			// cleanup unregisters it.
			IntentFilter filter = new IntentFilter();
			filter.addAction("RECONNECT_SSHTUNNEL");
			reconnectReceiver = new ReconnectReceiver(this);
			registerReceiver(reconnectReceiver, filter);
			// The action sends the same RECONNECT_SSHTUNNEL broadcast the receiver listens for;
			// FLAG_ONE_SHOT lets that PendingIntent be used only once.
			notificationBuilder.addAction(
					R.drawable.ic_reconnect_notification, "Reconnect", 
					PendingIntent.getBroadcast(this, 391997, new Intent("RECONNECT_SSHTUNNEL"), PendingIntent.FLAG_ONE_SHOT));
			if(App.isNotificationSoundEnabled())
				notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		startForeground(391996, notificationBuilder.build());
	}
	
	/**
	 * Undoes what being connected set up but leaves the SSH connection to disconnect. The receiver
	 * field is nulled after unregistering, so a second call skips it; a running Tun2SocksService
	 * is signalled with message 0 on the handler.
	 */
	private void cleanup()
	{
		if(reconnectReceiver != null)
		{
			unregisterReceiver(reconnectReceiver);
			reconnectReceiver = null;
		}

		if(Tun2SocksService.isRunning())
			handler.sendEmptyMessage(0);
		
		stopGlobalProxy();
	}
	
	/**
	 * Consumed once: reconnectIfPending clears it before starting a new ConnectThread, and
	 * onDestroy clears it so teardown cannot start a reconnect.
	 */
	boolean reconnectPending = false;
	void reconnectIfPending()
	{
		if(reconnectPending)
		{
			reconnectPending = false;
			StatusNotifier.setStatus(1);
			Log.write(tag, "Reconnecting Spark VPN Core");
			startConnectThread();
		}
	}
	
	/**
	 * Closes in the reverse order of setup: the dynamic forwarder, the SOCKS forwarder, the
	 * connection, then the connect thread. Each step is guarded by its field or flag, swallows
	 * close errors and nulls the field, so repeated calls do nothing extra.
	 */
	final void disconnect()
	{
		if (forwarder != null) 
		{
			forwarder.close();
			forwarder = null;
		}
		
		if (forwarderRunning) 
		{
			forwarderRunning = false;
			try
			{
				socksForwarder.close();
			}
			catch(Exception ex)
			{
				
			}
			socksForwarder = null;
		}
		
		if(connected)
		{
			connected = false;
			try
			{
				connection.close();
			}
			catch(Exception ex)
			{
				
			}
			connection = null;
		}
		
		if(connectThread != null)
		{
			connectThread.interrupt();
			connectThread = null;
		}
	}
	
	final boolean connectSsh()
	{
		boolean ret = true;
		try
		{
			int timeout = App.getConnectTimeout() * 1000;
            connection = new com.trilead.ssh2.Connection(App.getSshHost(), App.getSshPort());
            connection.setProxyData(new com.trilead.ssh2.HTTPProxyData("127.0.0.1", App.getLocalProxyPort()));
            connection.addConnectionMonitor(this);
            if(App.isCompressionEnabled())
			{
            	connection.setCompression(true);
            	Log.write(tag, "Spark VPN compression enabled");
            }
            // Passing this makes verifyServerHostKey decide whether the server key is accepted
            // during key exchange.
            connection.connect(this, timeout, timeout);
		}
		catch(Exception ex)
		{
			String errMsg = ex.getMessage();
			if(App.isHideSensitiveInfo())
				errMsg = "There was problem during connect to ssh server";
			Log.write(tag, errMsg);
			ret = false;
		}

		return ret;
	}
	
	/**
	 * Tries none, then password, then keyboard-interactive, each only if the server offers it, and
	 * repeats that sequence at most twice; the first success breaks out. Returns false if no
	 * method completed or an exception was thrown.
	 */
	final boolean authenticate()
	{
		try
		{
			int counter = 0;
	        while (!connection.isAuthenticationComplete() && counter < 2)
			{
				counter++;
				if (connection.authenticateWithNone(App.getSshUser()))
				{
					Log.write(tag, "Authenticate with none");
					break;
				}
				
				if (connection.isAuthMethodAvailable(App.getSshUser(),"password") && connection.authenticateWithPassword(App.getSshUser(),App.getSshPassword()))
				{
					Log.write(tag, "Authenticate with password");
					break;
				}
				
				// The prompts are answered by replyToChallenge.
				if (connection.isAuthMethodAvailable(App.getSshUser(),"keyboard-interactive") && connection.authenticateWithKeyboardInteractive(App.getSshUser(),this))
				{
					Log.write(tag, "Authenticate with keyboard-interactive");
					break;
				}
			}
	
			if(!connection.isAuthenticationComplete())
			{
				Log.write(tag, "No authenticate method are supported, invalid username or invalid password");
				return false;
			}
		}
		catch(Exception ex)
		{
			String errMsg = ex.getMessage();
			if(App.isHideSensitiveInfo())
				errMsg = "There was problem during authenticate to ssh server";
			Log.write(tag, errMsg);
			return false;
		}
		return true;
	}
	
	/**
	 * Opens the SOCKS listener on the configured port over the current connection, so connectSsh
	 * must have set it; failure is logged and returns false.
	 */
	final boolean startSocksForwarder()
	{
		boolean ret = true;
		try
		{
			socksForwarder = connection.createDynamicPortForwarder(App.getSocksPort());
			Log.write(tag, "Socks forwarder listening to 127.0.0.1:" + App.getSocksPort());
		}
		catch(Exception ex)
		{
			Log.write(tag, ex.getMessage());
			ret = false;
		}
		return ret;
	}
	
	/**
	 * An empty dynamic port setting creates no DynamicForwarder; otherwise one is started on the
	 * shared connection and later closed by disconnect.
	 */
	final void startDynamicForwarder()
	{
		String dynamicPort = App.getDynamicPort();
		if(!dynamicPort.equals(""))
		{
			forwarder = new DynamicForwarder(connection, dynamicPort);
			forwarder.start();
		}	
	}
	
	private Thread connectThread = null;
	/**
	 * Keeping the thread in a field lets disconnect interrupt it.
	 */
	private void startConnectThread()
	{
		connectThread = new ConnectThread(this);
		connectThread.start();
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new SSHTunnelHandler(this);
	final boolean startGlobalProxy()
	{
		boolean ret = false;
		
		RootShell rootShell = new RootShell();
		List<String> commands = new ArrayList<String>();
		if(rootShell.checkRoot(true))
		{
			if(App.isDnsForwardEnabled())
			{
				String pdnsdCommand = "/data/data/com.example.sparkvpn/files/pdnsd.sh start 127.0.0.1";
				if(App.isCustomDnsEnabled())
					pdnsdCommand += " " + App.getPrimaryDns() + " " + App.getSecondaryDns();
				else
					pdnsdCommand += " " + "8.8.8.8" + " " + "8.8.4.4";
				commands.add(pdnsdCommand);
			}
			
			commands.add("/data/data/com.example.sparkvpn/files/redsocks.sh start " + App.getSocksPort());
			
			commands.add("iptables -t nat -A OUTPUT -d 127.0.0.1 -j RETURN");
			
			commands.add("iptables -t nat -A OUTPUT -p tcp --dport 53 -j RETURN");
			
			commands.add("iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports 8394");
			
			if(App.isDnsForwardEnabled())
				commands.add("iptables -t nat -A OUTPUT -p udp --dport 53 -j REDIRECT --to-ports 8395");
			
			rootShell.execAll(commands);
			if(rootShell.isSuccess())
			{
				Log.write("Global Proxy", "Global proxy started");
				ret = true;
			}
			else
			{
				rootShell.printErrors();
				Log.write("Global Proxy", "Failed start global proxy");
			}
		}
		else
			Log.write("Global Proxy", "Global proxy need root access");
		
		return ret;
	}
	
	/**
	 * Gates stopGlobalProxy, which clears it before running its commands so the flush runs once
	 * per enable.
	 */
	boolean globalProxyEnabled = false;
	/**
	 * Flushes the whole nat OUTPUT chain, not only the rules added above, then stops the scripts;
	 * waitFor blocks until the shell finishes, so cleanup and everything calling it waits for
	 * teardown.
	 */
	private void stopGlobalProxy()
	{	
		if(globalProxyEnabled)
		{
			globalProxyEnabled = false;
			
			RootShell rootShell = new RootShell();
			List<String> commands = new ArrayList<String>();
			commands.add("iptables -t nat -F OUTPUT");
			commands.add("/data/data/com.example.sparkvpn/files/redsocks.sh stop");
			
			if(App.isDnsForwardEnabled())
				commands.add("/data/data/com.example.sparkvpn/files/pdnsd.sh stop");
			
			rootShell.execAll(commands);
			rootShell.waitFor();
			
			Log.write("Global Proxy", "Global proxy stopped");
		}
	}
	
	/**
	 * disconnect closes the connection only while this is true.
	 */
	boolean connected = false;
	/**
	 * Maps status codes to notification text: 0 to 2 are transient states without an action, and 3
	 * to 5 are connected modes that add the Reconnect action. Any other code leaves the
	 * notification unchanged.
	 */
	@Override
	public void onStatusChanged(int status) 
	{
		if(status == 0)
		{
			startForegroundNotification("Connecting", false);
		}
		else if(status == 1)
		{
			startForegroundNotification("Reconnecting", false);
		}
		else if(status == 2)
		{
			startForegroundNotification("Connection Lost", false);
		}
		else if(status == 3)
		{
			startForegroundNotification("Connected (Socks5)", true);
		}
		else if(status == 4)
		{
			startForegroundNotification("Connected (Global Proxy)", true);
		}
		else if(status == 5)
		{
			startForegroundNotification("Connected (VPN Service)", true);
		}
	}
	
	@Override
	public void connectionLost(Throwable t) {
		Log.write(tag, t.getMessage());
		StatusNotifier.setStatus(2);
    	try
		{
    		Thread.sleep(1000);
		}
		catch(Exception ex)
		{
			
		}
    	cleanup();
    	
    	if(reconnectPending)
    	{
    		disconnect();
    		reconnectIfPending();
    	}
	}
	
	@Override
	public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception
	{
		// Only the logged text may be masked; the known_hosts lookup below always uses the raw
		// host:port.
		String hostName = hostname + ":" + port;
		if(App.isHideSensitiveInfo())
			hostName = Utils.mask(hostName);
		StringBuilder serverKeyInfo = new StringBuilder();
		serverKeyInfo.append("Hostname: ");
		serverKeyInfo.append(hostName);
		serverKeyInfo.append("\n");
		serverKeyInfo.append("Key Algorithm: ");
		serverKeyInfo.append(serverHostKeyAlgorithm);
		serverKeyInfo.append("\n");
		serverKeyInfo.append("Fingger Print: ");
		serverKeyInfo.append(KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey));
		Log.write(tag, serverKeyInfo.toString());
		// trusted on first use, refused when it changes
		File file = new File(getFilesDir(), "known_hosts");
		KnownHosts knownHosts = new KnownHosts();
		if(file.exists())
			knownHosts.addHostkeys(file);
		// Entries are keyed as host:port, so a host on port 22 is stored as host:22. An unknown
		// key is appended to the file and accepted, a matching key is accepted, and only a changed
		// key returns false, which stops the key exchange.
		String[] host = {hostname + ":" + port};
		int result = knownHosts.verifyHostkey(host[0], serverHostKeyAlgorithm, serverHostKey);
		if(result == KnownHosts.HOSTKEY_IS_NEW)
			KnownHosts.addHostkeyToFile(file, host, serverHostKeyAlgorithm, serverHostKey);
		return result != KnownHosts.HOSTKEY_HAS_CHANGED;
	}

	/**
	 * disconnect closes socksForwarder only while this is true.
	 */
	boolean forwarderRunning = false;
	/**
	 * Answers each prompt whose text contains password, in any case, with the stored password;
	 * every other prompt gets a null entry in the returned array of length numPrompts.
	 */
	@Override
	public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) 
	{
		String[] responses = new String[numPrompts];
		for(int i = 0; i < numPrompts; i++)
		{
			if(prompt[i].toLowerCase().contains("password"))
				responses[i] = App.getSshPassword();
		}	
		return responses;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	/**
	 * Registers the instance first, so isRunning is true during setup; the builder made here is
	 * reused by every startForegroundNotification call.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		attachInstance();
		// The default locale is process-wide, so it also fixes how toLowerCase in replyToChallenge
		// folds prompt text.
		Locale.setDefault(new Locale("en"));
		
		notificationBuilder = new Notification.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ic_ssh_notification);
		notificationBuilder.setContentTitle(getString(R.string.title_activity_sshtunnel));
		notificationBuilder.setContentIntent(Utils.getLaunchIntent(this));
		
		new StatusNotifier(this);
	}
	
	/**
	 * Clears reconnectPending first so that closing the connection cannot start a reconnect
	 * through connectionLost; cleanup runs before disconnect, so the proxy rules are removed while
	 * the tunnel is still open.
	 */
	@Override
    public void onDestroy() 
    {
        super.onDestroy();
        reconnectPending = false;
        cleanup();
        disconnect();
        
        detachInstance();
        stopForeground(true);
    }
	
	/**
	 * Every start command begins a new connect attempt with status 0; START_STICKY asks the system
	 * to recreate the service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		super.onStartCommand(intent, flags, startId);
		
		StatusNotifier.setStatus(0);
		Log.write(tag, "Starting Spark VPN Core");
		startConnectThread();
		return START_STICKY;
	}
}
