package com.jalteren.lib.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class ServiceUtils
{
	/**
	 * Checks whether a running service has the class name of the given service.
	 *  
	 * @param ctx The application context.
	 * @param serviceClass The service class to look for.
	 * @return true if the service is running, false otherwise.
	 */
	public static boolean isServiceRunning(Context ctx, Class<?> serviceClass)
	{
		// Returns false when nothing is running; the loop stops at the first class name that
		// matches exactly.
		boolean serviceRunning = false;
		
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		
		// Integer.MAX_VALUE asks for every running service, so none are left out of the match.
		List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
		
		for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) 
		{
			ComponentName componentName = serviceInfo.service;
			String serviceName = componentName.getClassName();
			
			if (serviceName.equals(serviceClass.getName())) 
			{
				serviceRunning = true;
				break;
			}
		}
		
		return serviceRunning;
	}
}
