/*
 * Starts SocketService with a local proxy port, wakelock and socket monitor set. It checks through
 * the HTTP proxy that an unreachable target gives a 502 and a logged connect failure, and that the
 * echo target relays "ping". It then checks that stopping releases the wakelock, stops
 * SSHTunnelService and closes the proxy port.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static java.net.Proxy.Type.HTTP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest extends AppTest
{
	@Test
	public void relaysConnectRefusesUnreachableAndStops() throws Exception
	{
		int proxyPort = freePort();
		open("local_proxy_port", "" + proxyPort, "wakelock", "true", "socket_monitor", "true");
		Intent intent = new Intent(activity, SocketService.class);
		activity.startService(intent);
		dispatch();
		await(this::log, "Local proxy is answering");
		assertTrue(log().contains("Wakelock acquired"));
		// Points echoPort at a fresh free port, taken to have no listener, so the proxy's connect
		// fails. The real port is put back before the relay check.
		int reachable = echoPort;
		echoPort = freePort();
		try
		{
			echo(HTTP, proxyPort);
			fail("unreachable target answered");
		}
		catch(IOException ex)
		{
			assertTrue(ex.getMessage(), ex.getMessage().contains("502"));
		}
		await(this::log, "Can't connect to 127.0.0.1:" + echoPort);
		echoPort = reachable;
		assertEquals("ping", echo(HTTP, proxyPort));
		
		activity.stopService(intent);
		dispatch();
		assertTrue(log().contains("Wakelock released"));
		// Stopping SocketService must in turn stop SSHTunnelService, seen as the next stopped
		// service.
		assertEquals(SSHTunnelService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertClosed(proxyPort);
	}
}
