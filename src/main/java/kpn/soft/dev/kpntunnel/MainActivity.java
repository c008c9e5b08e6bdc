/*
 * Shows the log in a scrolling view and drives the services from a four-item menu. Start launches
 * the socket service, then the SSH tunnel service once any VPN consent is given; Stop ends both;
 * the other two items clear the log or open settings. Start always reaches the tunnel through
 * onActivityResult, either after the consent screen returns or by a direct call.
 */
package kpn.soft.dev.kpntunnel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;

import kpn.soft.dev.kpntunnel.cores.SSHTunnelService;
import kpn.soft.dev.kpntunnel.cores.SocketService;
import kpn.soft.dev.kpntunnel.util.Log;
import kpn.soft.dev.kpntunnel.views.LogView;

public class MainActivity extends Activity
{
	private LogView logView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logView = new LogView(this);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(logView);
		setContentView(scrollView);
		// Routes every Log.write line into this view, set before the header is shown.
		Log.setSink(logView);
		logView.showLogIfEmpty();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 1, 0, "Start");
		menu.add(0, 2, 0, "Stop");
		menu.add(0, 3, 0, "Clear log");
		menu.add(0, 4, 0, "Settings");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case 1:
				// The socket service goes first so its local proxy is up before the tunnel; a
				// running one is left alone.
				if(!SocketService.isRunning())
					startService(new Intent(this, SocketService.class));
				// the VPN mode needs the user's consent first
				Intent consent = App.getTunnelMode().equals("vpn") ? VpnService.prepare(this) : null;
				// With nothing to consent to, either because the mode isn't vpn or consent was
				// already given, the handler is called directly with RESULT_OK.
				if(consent != null)
					startActivityForResult(consent, 0);
				else
					onActivityResult(0, RESULT_OK, null);
				return true;
			case 2:
				// Both are stopped whatever their state, the tunnel before the local proxy.
				stopService(new Intent(this, SSHTunnelService.class));
				stopService(new Intent(this, SocketService.class));
				return true;
			case 3:
				logView.resetLog();
				return true;
			case 4:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code is ignored; a declined consent leaves the tunnel unstarted, and a
		// running tunnel isn't started twice.
		if(resultCode == RESULT_OK && !SSHTunnelService.isRunning())
			startService(new Intent(this, SSHTunnelService.class));
	}
}
