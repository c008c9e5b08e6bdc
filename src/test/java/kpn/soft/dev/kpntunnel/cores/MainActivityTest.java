/*
 * Checks the log view: its header, entries followed by a blank line, clearing back to the header,
 * and trimming once the text grows.
 */
package kpn.soft.dev.kpntunnel.cores;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kpn.soft.dev.kpntunnel.MainActivity;
import kpn.soft.dev.kpntunnel.util.Log;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest
{
	@Test
	public void logViewShowsClearsTrimsAndKeepsTheLog() throws Exception
	{
		open();
		String header = log();
		assertTrue(header, header.startsWith("+ ") && header.contains("Version: 1.0 (Build 1)\r\n"));
		Log.write("Test", "hello");
		dispatch();
		assertEquals(header + "Test: hello\r\n\r\n", log());
		press(3);
		assertEquals(header, log());
		
		// at 5000 characters the first 3500 go; a new view shows what is kept
		for(int i = 0; i < 50; i++)
			Log.write("T", String.format("%93d", i));
		// A fresh activity shows the kept text, so the log outlives the view that showed it.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		dispatch();
		assertEquals(header.length() + 5000 - 3500, log().length());
		assertTrue(log().startsWith("     ") && log().endsWith("49\r\n\r\n"));
	}
}
