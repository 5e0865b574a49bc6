package com.belsanex.racc.view;

import android.app.Activity;

/**
 * Contract to implement an Activity Viewer.
 */
public interface IViewer {
    /**
     * Sets the activity that the viewer wants to take care about.
     * 
     * @param activity
     */
    public void create(Activity activity);

    /**
     * Activity is destroying, so viewer could invalidate any reference.
     */
    public void destroy();

    /**
     * Pause the viewer
     */
    public void pause();

    /**
     * Resume the viewer
     */
    public void resume();
}
