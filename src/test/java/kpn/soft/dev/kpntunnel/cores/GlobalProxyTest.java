/*
 * Exercises global mode against the su found through SU_STUB_DIR: the test reads what was fed to
 * su from a "commands" file there and drops "refuse" or "fail" files to make it decline root or
 * fail a command.
 */
package kpn.soft.dev.kpntunnel.cores;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GlobalProxyTest extends AppTest
{
	final File su = new File(System.getenv("SU_STUB_DIR"));
	
	String commands() throws Exception
	{
		su.mkdirs();
		File file = new File(su, "commands");
		// Paths under /data are stripped so scripts compare by name, and every file is deleted so
		// each call sees only commands fed since the last one.
		String commands = file.exists() ? new String(Files.readAllBytes(file.toPath())).replaceAll("/data/\\S*/", "") : "";
		for(File each : su.listFiles())
			each.delete();
		return commands;
	}
	
	@Test
	public void grantedRootStartsAndStopsTheGlobalProxy() throws Exception
	{
		commands();
		start(false, "tunnel_mode", "global", "dns_forward", "true");
		await(this::status, "Connected (Global Proxy)");
		await(this::log, "Global proxy started");
		// The first su run is the root check's id; the second starts the DNS and redsocks scripts
		// with the socks port and then adds the NAT rules, in this order.
		assertEquals("set -e\nid\nset -e\npdnsd.sh start 127.0.0.1 8.8.8.8 8.8.4.4\nredsocks.sh start " + socksPort + "\n"
				+ "iptables -t nat -A OUTPUT -d 127.0.0.1 -j RETURN\niptables -t nat -A OUTPUT -p tcp --dport 53 -j RETURN\n"
				+ "iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports 8394\n"
				+ "iptables -t nat -A OUTPUT -p udp --dport 53 -j REDIRECT --to-ports 8395\n", commands());
		press(2);
		assertTrue(log().contains("Global proxy stopped"));
		assertEquals("set -e\niptables -t nat -F OUTPUT\nredsocks.sh stop\npdnsd.sh stop\n", commands());
	}
	
	@Test
	public void refusedRootAndAFailingCommandAreLogged() throws Exception
	{
		commands();
		open("primary_dns", "1.1.1.1", "custom_dns", "true", "dns_forward", "true");
		// Built with new instead of through Android, so startGlobalProxy is called on its own.
		SSHTunnelService service = new SSHTunnelService();
		new File(su, "refuse").createNewFile();
		assertFalse(service.startGlobalProxy());
		// A refusing su records nothing.
		assertEquals("", commands());
		
		Files.write(new File(su, "fail").toPath(), "redsocks".getBytes());
		assertFalse(service.startGlobalProxy());
		// The custom primary DNS replaces only the first server, and the socks port is the default
		// 1080 since open didn't set it.
		assertTrue(commands().endsWith("pdnsd.sh start 127.0.0.1 1.1.1.1 8.8.4.4\nredsocks.sh start 1080\n"));
		// Lets queued main-thread work run before the log is read.
		dispatch();
		String log = log();
		assertTrue(log, log.contains("su: permission denied") && log.contains("Global proxy need root access"));
		assertTrue(log, log.contains("redsocks.sh start 1080: failed") && log.contains("Failed start global proxy"));
	}
}
