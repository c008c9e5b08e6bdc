/*
 * Manual runner that copies every key of the properties file named by the "settings" system
 * property into the app's settings and calls press(1). Every 200 ms it prints only the newly added
 * log text to stdout. Once the "seconds" property (default 60) has passed it calls press(2) on
 * each pass, and it prints for 1.5 s more before ending.
 */
package kpn.soft.dev.kpntunnel.cores;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.util.Properties;

/** The start; the README tells how. */
@RunWith(RobolectricTestRunner.class)
public class StartRunner extends AppTest
{
	@Test
	public void run() throws Exception
	{
		Properties settings = new Properties();
		settings.load(new FileReader(System.getProperty("settings")));
		open();
		for(String key : settings.stringPropertyNames())
			settings(key, settings.getProperty(key));
		press(1);
		
		int printed = 0;
		for(long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60); printed >= 0; Thread.sleep(200))
		{
			if(System.currentTimeMillis() > end)
				press(2);
			dispatch();
			System.out.print(log().substring(printed));
			// -1 ends the loop; otherwise it keeps the log length already printed.
			printed = System.currentTimeMillis() > end + 1500 ? -1 : log().length();
		}
	}
}
