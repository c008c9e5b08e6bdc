/*
 * Keeps a SocketWorker running inside a foreground service, with a SocketMonitor thread and a
 * partial wake lock added only when their settings are on at creation. onCreate builds these
 * pieces and onStartCommand starts the worker and posts the notification. onDestroy signals the
 * handler, releases the wake lock and stops the monitor and the worker. isRunning reads a static
 * weak reference to the live instance.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.app.Notification;

import java.lang.ref.WeakReference;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.natives.KPNCore;
import kpn.soft.dev.kpntunnel.util.BuildInfo;
import kpn.soft.dev.kpntunnel.util.Log;
import kpn.soft.dev.kpntunnel.util.Utils;

public class SocketService extends Service
{
	private static WeakReference serviceRef = null;
	
	private SocketWorker socketWorker;
	private SocketMonitor monitorThread;
	
	private PowerManager.WakeLock wakeLock = null;
	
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
	
	@SuppressLint("HandlerLeak")
	Handler handler = new SocketHandler(this);
	
	/**
	 * Builds a fresh notification on each call; startForeground with the same id replaces the one
	 * already shown when start commands repeat.
	 */
	private void showForegroundNotification()
	{
		Notification.Builder notificationBuilder = new Notification.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
		
		String appName = KPNCore.parseValidate(BuildInfo.name);
		String appVersion = String.format("%s %s", appName, KPNCore.parseValidate(BuildInfo.version));
		notificationBuilder.setContentTitle("Spark VPN");
		
		notificationBuilder.setContentText("Running in Foreground");
		notificationBuilder.setOngoing(true);
		notificationBuilder.setAutoCancel(false);
		
		notificationBuilder.setContentIntent(Utils.getLaunchIntent(this));
		
		startForeground(391995, notificationBuilder.build());
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		attachInstance();
		Locale.setDefault(new Locale("en"));
		socketWorker = new SocketWorker(this);
		if(App.isSocketMonitorEnabled())
		{
			monitorThread = new SocketMonitor();
			monitorThread.start();
		}
		
		// The lock is created once and acquired here; onDestroy releases it only if it is still
		// held, so the CPU stays awake for the life of the service.
		if(App.isWakelockEnabled())
		{
			if(wakeLock == null)
			{
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Spark VPN");
			}
			
			wakeLock.acquire();
			Log.write("Wakelock", "Wakelock acquired");	
		}
	}
	
	@Override
    public void onDestroy() 
    {
        super.onDestroy();
        // SocketHandler gets message 0 before the wake lock is released and the threads are
        // stopped.
        handler.sendEmptyMessage(0);
        
        if(wakeLock != null)
        {
        	if(wakeLock.isHeld())
            {
            	wakeLock.release();
            	Log.write("Wakelock", "Wakelock released");
            }
        }
        
        // Null checks cover the monitor being disabled by its setting and a worker that was never
        // created.
        if(monitorThread != null)
        	monitorThread.stopMonitor();
        
        if(socketWorker != null)
        	socketWorker.stopWorker();
        
        stopForeground(true);
        detachInstance();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		super.onStartCommand(intent, flags, startId);

		// The worker created in onCreate is started here, so each start command calls start on
		// that same object.
		socketWorker.start();
		showForegroundNotification();
		return START_STICKY;
	}
}
