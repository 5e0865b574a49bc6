package com.jalteren.lib.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Abstract ServiceConnection object, manages starting, binding to and stopping a service.
 * 
 * Subclasses simply implement the getServiceClass() method.
 */
public abstract class AbstractServiceConnection
{
	private final Context 			mContext;
	private final Runnable 			mBinderUpdateCallback;
	private IBinder 				mBinder;
	private boolean 				mBound;
	
	/**
	 * For binders built on AbstractBinder, this fires when the service's onDestroy detaches its
	 * binder; the held binder is then cleared and the callback runs.
	 */
	private final IBinder.DeathRecipient 	mDeathRecipient = new IBinder.DeathRecipient ()
	{
		@Override
		public void binderDied()
		{
			setBoundService(null);
		}
	};
	
	private final ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder b)
		{
			// The recipient is linked before the binder is stored, so a detach that happens after
			// this callback still clears it.
			try
			{
				b.linkToDeath(mDeathRecipient, 0);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			
			setBoundService(b);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			setBoundService(null);
		}
	};
	
	public AbstractServiceConnection(Context context, Runnable binderUpdateCallback)
	{
		this.mContext = context;
		this.mBinderUpdateCallback = binderUpdateCallback;
	}
	
	protected abstract Class<? extends Service> getServiceClass();
	
	/**
	 * start() starts the service so it keeps running after unbinding; resume() only binds when the
	 * service already appears to be running.
	 */
	public void start()
	{
		bindService(true);
	}
	
	/**
	 * Unbinds before sending stopService, because Android does not destroy a service while clients
	 * are still bound to it.
	 */
	public void stop()
	{
		unbind();
		Intent stopIntent = new Intent(mContext, getServiceClass());
		mContext.stopService(stopIntent);
	}
	
	public void resume()
	{
		bindService(false);
	}
	
	public void unbind()
	{
		if (mBound)
		{
			mContext.unbindService(mServiceConnection);
			mBound = false;
		}
		setBoundService(null);
	}
	
	/** Fetch the IBinder for this service, returns null if service not present. */
	public IBinder getServiceBinder()
	{
		checkBindingAlive();
		return mBinder;
	}
	
	/**
	 * A binder that reports not alive is dropped, and the callback runs, before getServiceBinder
	 * returns.
	 */
	private void checkBindingAlive()
	{
		if (mBinder != null && !mBinder.isBinderAlive())
			setBoundService(null);
	}
	
	/** Starts a service, if requested, binds to it and sets the bound service.
	 * @param startService If false, do not start a new service, but check if it is running. */
	private void bindService(boolean startService)
	{
		// Nothing happens while a binder is held, so repeated start or resume calls never bind
		// twice.
		if (mBinder == null && (startService || ServiceUtils.isServiceRunning(this.mContext, getServiceClass())))
		{
			if (startService)
			{
				Intent intent = new Intent(mContext, getServiceClass());
				mContext.startService(intent);
			}
			
			Intent bindIntent = new Intent(mContext, getServiceClass());
			// Flags 0 means no BIND_AUTO_CREATE, so binding alone never creates the service.
			mContext.bindService(bindIntent, mServiceConnection, 0);
			mBound = true;
		}
	}
	
	/**
	 * Runs the callback on every change, including a change to null, on the caller's thread.
	 */
	private void setBoundService(IBinder b)
	{
		mBinder = b;
		
		if (mBinderUpdateCallback != null)
			mBinderUpdateCallback.run();
	}
	
}
