package com.jalteren.lib.service;

import android.app.Service;
import android.content.Context;

/**
 * This simple connection class consumes a NotificationService from a client.
 */
public class NotificationServiceConnection extends AbstractServiceConnection
{
	
	/**
	 * The callback runs each time the binder is set or cleared, including on unbind and when the
	 * service is destroyed.
	 */
	public NotificationServiceConnection(Context context, Runnable binderUpdateCallback)
	{
		super(context, binderUpdateCallback);
	}
	
	@Override
	protected Class<? extends Service> getServiceClass()
	{
		return NotificationService.class;
	}
}
