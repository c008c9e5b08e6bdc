/*
 * A VpnService that owns the TUN interface. The START_VPN_SERVICE action stops any running
 * Tun2Socks, closes the old interface and the DNS helper, then, if VpnPolicy allows it and the
 * helper starts, runs a VpnSetupThread that fills tunInterface. STOP_VPN_SERVICE and onDestroy
 * undo the same pieces in the same order. allowIpFamilies and addAllowedApps are package-visible
 * so that thread can apply them to its builder.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.util.Log;
import kpn.soft.dev.kpntunnel.util.RootShell;

public class Tun2SocksService extends VpnService
{
	private static WeakReference serviceRef = null;
	final private int port = 7300;
	/**
	 * Set by VpnSetupThread from establish(); it is closed here and set to null only when a new
	 * session starts.
	 */
	ParcelFileDescriptor tunInterface = null;
	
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
	
	private boolean pdnsdStarted = false;
	private boolean startPdnsd(boolean enable)
	{
		boolean ret = true;
		if(App.isDnsForwardEnabled())
		{
			RootShell rootShell = new RootShell();
			List<String> commands = new ArrayList<String>();
			if(enable)
			{
				String pdnsdCommand = "/data/data/com.example.sparkvpn/files/pdnsd.sh start 0.0.0.0";
				if(App.isCustomDnsEnabled())
					pdnsdCommand += " " + App.getPrimaryDns() + " " + App.getSecondaryDns();
				else
					pdnsdCommand += " " + "8.8.8.8" + " " + "8.8.4.4";
				
				commands.add(pdnsdCommand);
				rootShell.runAll(commands);
				if(rootShell.isSuccess())
					Log.write("Pdnsd", "Pdnsd started");  
				else
				{
					rootShell.printErrors();
					Log.write("Pdnsd", "Failed to starting pdnsd"); 
					return false;
				}
			}
			else
			{
				rootShell.runCommand("/data/data/com.example.sparkvpn/files/pdnsd.sh stop");
				if(pdnsdStarted)
				{
					pdnsdStarted = false;
					Log.write("Pdnsd", "Pdnsd stoped"); 
				}	
			}			
		}
		return ret;
	}
	
	private void attachInstance() 
	{
		serviceRef = new WeakReference(this);
	}
	
	private void detachInstance() 
	{
		serviceRef = null;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP) 
	void allowIpFamilies(Builder builder)
	{
		builder.allowFamily(OsConstants.AF_INET);
		builder.allowFamily(OsConstants.AF_INET6);
	}
	
	/**
	 * Lists every installed package except this app, so this app's own traffic stays outside the
	 * VPN; a package the builder rejects is skipped.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP) 
	void addAllowedApps(Builder builder)
	{
		List<ApplicationInfo> applications = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for(ApplicationInfo application : applications)
		{
			String packageName = application.packageName;
			if(!packageName.equals(getPackageName()))
			{
				try
				{
					builder.addAllowedApplication(packageName);
				}
				catch(Exception ex)
				{
					//skip
				}
			}
		}
	}
	
	final private String tag = "Vpn Service";
	
	/**
	 * reset false keeps the closed descriptor in the field; a null field throws inside the try and
	 * is ignored.
	 */
	private void closeTunInterface(boolean reset)
	{
		try
		{
			tunInterface.close();
		}
		catch(Exception ex)
		{
			//skip
		}
		
		if(reset)
			tunInterface = null;
	}
	
	private Thread vpnThread = null;
	private void createVpnThread()
	{
		vpnThread = new VpnSetupThread(this);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		attachInstance();
		Locale.setDefault(new Locale("en"));
	}
	
	@Override
	public void onDestroy()
	{
		// Detaches first, so isRunning already reports false while Tun2Socks, the DNS helper and
		// the interface are shut down.
		detachInstance();
		Tun2Socks.Stop();
		startPdnsd(false);
		closeTunInterface(false);
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		super.onStartCommand(intent, flags, startId);
		
		// a sticky restart delivers a null intent
		String command = intent != null ? intent.getAction() : null;
		if(command != null)
		{
			if(command.equals("START_VPN_SERVICE"))
			{
				// Stops the previous session before building a new one, so a repeated start begins
				// from a stopped state.
				Tun2Socks.Stop();
				closeTunInterface(true);
				startPdnsd(false);
				
				boolean vpnAllowed = VpnPolicy.isVpnReady(this);
				if(vpnAllowed)
				{
					// Also true when DNS forwarding is off, so the setup thread still starts in
					// that case.
					pdnsdStarted = startPdnsd(true);
					if(pdnsdStarted)
					{
						createVpnThread();
						vpnThread.start();
					}
				}
			}
			else if(command.equals("STOP_VPN_SERVICE"))
			{
				// Same teardown as onDestroy, followed by stopSelf.
				detachInstance();
				Tun2Socks.Stop();
				startPdnsd(false);
				closeTunInterface(false);
				stopSelf();
			}
		}
		return START_STICKY;
	}
}
