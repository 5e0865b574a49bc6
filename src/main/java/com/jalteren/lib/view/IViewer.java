/*
 * Lifecycle contract for viewers: created with an activity, then resumed, paused, destroyed.
 */
package com.jalteren.lib.view;

import android.app.Activity;

public interface IViewer
{
	public void create(Activity activity);
	
	public void resume();
	
	public void pause();
	
	public void destroy();

}
