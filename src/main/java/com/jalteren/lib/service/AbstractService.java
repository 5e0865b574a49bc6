package com.jalteren.lib.service;

import android.app.Service;

/**
 * Base class for the library's services.
 */
public abstract class AbstractService extends Service
{
		
}
