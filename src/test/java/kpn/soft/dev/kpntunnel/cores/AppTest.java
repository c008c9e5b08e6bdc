/*
 * Base for the Robolectric tests: open builds MainActivity, clears its log, writes settings and
 * starts a loopback echo server; start also brings up an in-process sshd that accepts one fixed
 * user and password, then presses Start. Robolectric only records service starts and stops, so
 * dispatch plays them on real instances kept in services. await polls a log or status source,
 * dispatching between polls, and tearDown presses Stop and destroys whatever services are left.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.Callable;

import kpn.soft.dev.kpntunnel.MainActivity;

import static org.junit.Assert.fail;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** Android's part under Robolectric: the launcher and the services it starts; a loopback sshd and echo server. */
public abstract class AppTest
{
	MainActivity activity;
	/**
	 * Keyed by class name, so repeated starts reach one instance, as on a device.
	 */
	final Map<String, Service> services = new HashMap<>();
	final SshServer sshd = SshServer.setUpDefaultServer();
	int socksPort;
	int echoPort;
	
	void open(String... settings) throws Exception
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clears the log first, so assertions see only this test's lines after the header.
		press(3);
		settings(settings);
		// Port 0 lets the system pick a free port, bound to loopback only.
		final ServerSocket echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		echoPort = echo.getLocalPort();
		new Thread(() -> {
			// Serves one client at a time and writes back every byte it reads; the thread runs for
			// the rest of the process.
			while(true)
				try(Socket socket = echo.accept())
				{
					for(int c = socket.getInputStream().read(); c != -1; c = socket.getInputStream().read())
						socket.getOutputStream().write(c);
				}
				catch(IOException ex)
				{
				}
		}).start();
	}
	
	void settings(String... pairs)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		// Arguments come as key, value pairs; "true" and "false" are stored as booleans for App's
		// switch getters, and everything else as strings, numbers included, since App parses them
		// from text.
		for(int i = 0; i < pairs.length; i += 2)
			if(pairs[i + 1].matches("true|false"))
				editor.putBoolean(pairs[i], Boolean.parseBoolean(pairs[i + 1]));
			else
				editor.putString(pairs[i], pairs[i + 1]);
		editor.commit();
	}
	
	void start(boolean keyboardInteractiveOnly, String... settings) throws Exception
	{
		sshd.setHost("127.0.0.1");
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> user.equals("user") && password.equals("secret"));
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		// Keeps keyboard-interactive as the only method, so the client can't log in with plain
		// password auth.
		if(keyboardInteractiveOnly)
			sshd.setUserAuthFactories(Collections.singletonList(UserAuthKeyboardInteractiveFactory.INSTANCE));
		sshd.start();
		socksPort = freePort();
		// Runs after the sshd starts so its port is known; the test's own settings then override
		// these.
		open("ssh_host", "127.0.0.1", "ssh_port", "" + sshd.getPort(), "ssh_user", "user", "ssh_password", "secret",
				"socks_port", "" + socksPort, "local_proxy_port", "" + freePort());
		settings(settings);
		press(1);
	}
	
	// 1 Start, 2 Stop, 3 Clear log, 4 Settings
	void press(int item) throws Exception
	{
		// Calls the handler directly with an item carrying only the id.
		activity.onOptionsItemSelected(new RoboMenuItem(item));
		dispatch();
	}
	
	void dispatch() throws Exception
	{
		// Running queued main-thread messages first turns handler messages posted by worker
		// threads into recorded service starts.
		ShadowLooper.idleMainLooper();
		ShadowApplication app = shadowOf(getApplication());
		for(Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService())
		{
			String name = intent.getComponent().getClassName();
			if(!services.containsKey(name))
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
			services.get(name).onStartCommand(intent, 0, 1);
		}
		for(Intent intent = app.getNextStoppedService(); intent != null; intent = app.getNextStoppedService())
			if(services.containsKey(intent.getComponent().getClassName()))
				services.remove(intent.getComponent().getClassName()).onDestroy();
		// Runs main-thread work posted while the services started or stopped.
		ShadowLooper.idleMainLooper();
	}
	
	String log()
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The content view's first child is the ScrollView and its first child the LogView, read
		// as a TextView.
		return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
	}
	
	Notification notification()
	{
		return shadowOf(services.get(SSHTunnelService.class.getName())).getLastForegroundNotification();
	}
	
	String status()
	{
		// Empty while the tunnel service isn't running, so callers can await text without a null
		// check.
		return services.containsKey(SSHTunnelService.class.getName()) ? notification().extras.getString(Notification.EXTRA_TEXT) : "";
	}
	
	void await(Callable<String> source, String text) throws Exception
	{
		// Polls every 50 ms for up to 20 seconds, dispatching each round so services started
		// meanwhile get to run.
		for(long end = System.currentTimeMillis() + 20000; !source.call().contains(text); Thread.sleep(50))
			if(System.currentTimeMillis() > end)
				fail(text + " not in " + source.call());
			else
				dispatch();
	}
	
	static int freePort() throws IOException
	{
		try(ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
	
	String echo(Proxy.Type type, int proxyPort) throws IOException
	{
		try(Socket socket = new Socket(new Proxy(type, new InetSocketAddress("127.0.0.1", proxyPort))))
		{
			socket.setSoTimeout(5000);
			socket.connect(new InetSocketAddress("127.0.0.1", echoPort));
			socket.getOutputStream().write("ping\n".getBytes());
			// Sends a line through the given proxy to the echo server and returns the echoed line,
			// "ping" when the path works.
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}
	}
	
	static void assertClosed(int port)
	{
		try
		{
			// A successful connect means the port still listens, which fails the test.
			new Socket("127.0.0.1", port).close();
			fail("port " + port + " still listens");
		}
		catch(IOException expected)
		{
		}
	}
	
	@After
	public void tearDown() throws Exception
	{
		if(activity != null)
			press(2);
		for(Service service : services.values())
			service.onDestroy();
		sshd.stop(true);
	}
}
