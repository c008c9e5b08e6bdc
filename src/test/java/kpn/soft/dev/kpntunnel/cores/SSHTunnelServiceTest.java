/*
 * Runs the tunnel service end to end against the loopback sshd: keyboard-interactive login with
 * socks on both ports, a wrong password and a dead port, a reconnect from the notification action,
 * and a stop followed by a changed host key.
 */
package kpn.soft.dev.kpntunnel.cores;

import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static java.net.Proxy.Type.SOCKS;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SSHTunnelServiceTest extends AppTest
{
	@Test
	public void connectsWithKeyboardInteractiveAndServesSocks() throws Exception
	{
		int dynamicPort = freePort();
		start(true, "dynamic_port", "" + dynamicPort, "compression", "true", "hide_sensitive_info", "true", "notification_sound", "true");
		await(this::status, "Connected (Socks5)");
		await(this::log, "Dynamic forwarder listening to 127.0.0.1:" + dynamicPort);
		String log = log();
		assertTrue(log, log.contains("Authenticate with keyboard-interactive") && log.contains("compression enabled"));
		// With hide_sensitive_info the hostname shows masked and the real host:port never reaches
		// the log.
		assertTrue(log, log.contains("Hostname: *********:*") && !log.contains("127.0.0.1:" + sshd.getPort()));
		// Both the socks port and the dynamic port carry traffic through to the echo server.
		assertEquals("ping", echo(SOCKS, socksPort));
		assertEquals("ping", echo(SOCKS, dynamicPort));
		assertEquals("Reconnect", notification().actions[0].title);
		assertNotNull(notification().sound);
	}
	
	@Test
	public void wrongPasswordOrServerFails() throws Exception
	{
		start(false, "ssh_password", "wrong");
		await(this::log, "No authenticate method are supported, invalid username or invalid password");
		await(this::status, "Connection Lost");
		// A failed login leaves the socks port closed.
		assertClosed(socksPort);
		
		press(2);
		// A freshly freed port has nothing listening, so the connect itself fails.
		settings("ssh_port", "" + freePort(), "hide_sensitive_info", "true");
		press(1);
		await(this::log, "There was problem during connect to ssh server");
	}
	
	@Test
	public void reconnectKeepsTheSocksPortWorking() throws Exception
	{
		start(false);
		await(this::status, "Connected (Socks5)");
		await(this::log, "Authenticate with password");
		// Fires the notification's Reconnect action as a user tap would.
		notification().actions[0].actionIntent.send();
		await(this::log, "Reconnecting");
		await(this::status, "Connected (Socks5)");
		assertEquals("ping", echo(SOCKS, socksPort));
	}
	
	@Test
	public void stopClosesTheSocksPortAndAChangedHostKeyIsRefused() throws Exception
	{
		start(false);
		await(this::status, "Connected (Socks5)");
		press(2);
		assertFalse(SSHTunnelService.isRunning());
		assertClosed(socksPort);
		
		// A new key provider gives the server a new host key, which the client refuses after
		// having accepted the first one.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		press(1);
		await(this::log, "not accepted");
	}
}
