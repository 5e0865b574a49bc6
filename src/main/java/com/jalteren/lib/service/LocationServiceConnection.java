/*
 * Connects a client to LocationDataService, reusing the base class's start, resume, unbind and
 * stop steps.
 */
package com.jalteren.lib.service;

import android.app.Service;
import android.content.Context;

public class LocationServiceConnection extends AbstractServiceConnection
{

	public LocationServiceConnection(Context context, Runnable binderUpdateCallback)
	{
		super(context, binderUpdateCallback);
	}

	@Override
	protected Class<? extends Service> getServiceClass()
	{
		// Every service intent and running-service check in the base class targets this class.
		return LocationDataService.class;
	}
}
