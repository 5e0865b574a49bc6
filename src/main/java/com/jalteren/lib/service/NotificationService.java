package com.jalteren.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.jalteren.lib.activity.AboutActivity;

/**
 * Sample service that shows a notification while it is running.
 */
public class NotificationService extends AbstractService
{
	/**
	 * The same id is used for notify and cancel, so onDestroy removes exactly this notification.
	 */
	private int NOTIFICATION 		= 1192737;
	private NotificationManager 	mNM;
	private LocalBinder 			mBinder = new LocalBinder(this);

	/**
	 * Binder handed to clients of this service.
	 */
	public class LocalBinder extends AbstractBinder
	{
		public LocalBinder(AbstractService service)
		{
			super(service);
		}
	}

	@Override
	public void onCreate()
	{
		// mNM must be set before showNotification runs, and onDestroy also uses it.
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Display a notification about us starting. We put an icon in the
		// status bar.
		showNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i("LocalService", "Received start id " + startId + ": " + intent);

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * Order: cancel the notification, detach the binder so clients drop it, then hand off to
	 * super.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel the persistent notification.
		mNM.cancel(NOTIFICATION);

		// Tell the user we stopped, as a demo.
		Toast.makeText(this, "Local service stopped", Toast.LENGTH_SHORT).show();
		
		//Free the memory that was used by the service
		mBinder.detachFromService();
		mBinder = null;
		
		super.onDestroy();
		
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Every client gets the same binder instance. After onDestroy this returns null.
		return mBinder;
	}

	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification()
	{
		// In this sample, we'll use the same text for the ticker and the
		// expanded notification
		CharSequence text = "Local service started";

		// Set the icon, scrolling text and time stamp
		Notification notification = new Notification(android.R.drawable.stat_notify_more, text,
				System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, AboutActivity.class), 0);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, "Local service label", text, contentIntent);

		// Send the notification; the same id is used later to cancel it.
		mNM.notify(NOTIFICATION, notification);
	}

}
