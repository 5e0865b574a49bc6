package com.jalteren.lib.service;

import android.os.Binder;
import android.os.IBinder;

/**
 * Abstract Binder base class holds service reference and implements detachFromService().
 * Important to detach this binder reference when onDestroy service event is called,
 * to prevent the ServiceConnection from having a reference to destroyed (leaky) service object.
 */
public abstract class AbstractBinder extends Binder
{
	private AbstractService mService;
	private DeathRecipient mDeathRecipient;
	
	public AbstractBinder(AbstractService service)
	{
		this.mService = service;
	}
	
	/**
	 * Aliveness here means only that detachFromService() has not run yet; the system is never
	 * asked.
	 */
	@Override
	public boolean isBinderAlive()
	{
		boolean isAlive = false;
		
		if (mService != null)
			isAlive = true;
		
		return isAlive;
	}
	
	/**
	 * Only one recipient is kept; a later call replaces the earlier one, and flags are ignored.
	 */
	@Override
	public void linkToDeath(DeathRecipient recipient, int flags)
	{
		mDeathRecipient = recipient;
	}
	
	@Override
	public boolean unlinkToDeath(DeathRecipient recipient, int flags)
	{
		boolean isUnlinked = false;
		
		if (isBinderAlive())
		{
			mDeathRecipient = null;
			isUnlinked = true;
		}
		
		return isUnlinked;
	}
	
	/**
	 * Called from the owning service's onDestroy. Clears the service reference and then fires the
	 * recorded death callback, so connections drop this binder.
	 */
	public void detachFromService()
	{
		this.mService = null;
		attachInterface(null, null);
		
		if (mDeathRecipient != null)
			mDeathRecipient.binderDied();
	}

}
