package com.belsanex.racc;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds one Analytics tracker for the whole process in static fields. onCreate runs before any
 * activity, so activities can call the static helpers below; before that mGa and mTracker are
 * null.
 */
public class RaccApplication extends Application {

	private static final String PROPERTY_ID = "UA-00000000-0";

    /**
     * These strings are sent unchanged as category, action and label, so renaming one files later
     * hits under a new name in reports.
     */
    public static final String GA_CATEGORY_LOGIN = "LOGIN_WORKFLOW";
    public static final String GA_ACTION_LOGIN = "user_login";
    public static final String GA_ACTION_LOGOUT = "user_logout";
    
    public static final String GA_CATEGORY_SECTION = "VIEW_SECTION";
    public static final String GA_ACTION_SECTION = "section_press";

    public static final String GA_CATEGORY_ENABLED_SERVICES = "ENABLED_SERVICES";
    public static final String GA_ACTION_SERVICES = "services_press";

    public static final String GA_LABEL_BUTTON_ASISTENCIA = "asistencia";
    public static final String GA_LABEL_BUTTON_SERVICES = "servicios";
    public static final String GA_LABEL_BUTTON_CENTRAR = "centrar";
    public static final String GA_LABEL_BUTTON_CAMERAS = "camaras";
    public static final String GA_LABEL_BUTTON_PARKINGS = "parkings";
    public static final String GA_LABEL_BUTTON_STATIONS = "gasolineras";
    public static final String GA_LABEL_BUTTON_RADARES = "radares";
    public static final String GA_LABEL_BUTTON_REPORTAR = "reportar";
    /**
     * Compound labels append a suffix to a base label, e.g. "reportar" + "_accidente" gives
     * "reportar_accidente".
     */
    public static final String GA_LABEL_BUTTON_REPORTAR_ACCIDENTE = GA_LABEL_BUTTON_REPORTAR + "_accidente";
    public static final String GA_LABEL_BUTTON_REPORTAR_RADAR = GA_LABEL_BUTTON_REPORTAR + "_radar";
    public static final String GA_LABEL_BUTTON_PREVISION = "prevision";
    public static final String GA_LABEL_BUTTON_CONFIG = "configuracion";
    /**
     * Likewise "configuracion" + "_ayuda" gives "configuracion_ayuda".
     */
    public static final String GA_LABEL_BUTTON_CONFIG_HELP = GA_LABEL_BUTTON_CONFIG + "_ayuda";
    public static final String GA_LABEL_BUTTON_CONFIG_LANGUAGE = GA_LABEL_BUTTON_CONFIG + "_idioma";
    public static final String GA_LABEL_BUTTON_CONFIG_PROFILE = GA_LABEL_BUTTON_CONFIG + "_perfil";
    public static final String GA_LABEL_BUTTON_CONFIG_RECOMENDAR = GA_LABEL_BUTTON_CONFIG + "_recomendar";
    public static final String GA_LABEL_BUTTON_CONFIG_LEYENDA = GA_LABEL_BUTTON_CONFIG + "_leyenda";

	// => Google Analytics
    // Global tracker
	private static Tracker mTracker;
	// Global container instance
	private static GoogleAnalytics mGa;

	@Override
    public void onCreate() {
        super.onCreate();

        // => Google Analytics
        // Initialize the Analytics Provider
        initializeAnalyticsProvider();
    }

	//Initializes Google Analytics provider
    private void initializeAnalyticsProvider() 
	{
        // Retrieve Google Analytics instance object
        mGa = GoogleAnalytics.getInstance(this);
        // The verbose level makes the library log every hit and dispatch.
        mGa.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		
		// Enable Advertising Id Collection
        mTracker = mGa.newTracker(PROPERTY_ID);
		mTracker.enableAdvertisingIdCollection(true);
    }

    // Return the Tracker for the GoogleAnalytics object
	public static Tracker getTrackerInstance() 
	{
	    return mTracker;
	}
    
    // Return the GoogleAnalytics object
	public static GoogleAnalytics getAnalyticsInstance() 
	{
	    return mGa;
	}

    /**
     * Instructs GA to dispatch hits that might be accumulated in its 
     * local cache queue / storage.
     */
    public static void dispatchHits() 
	{
        // Uploads queued hits now rather than at the next scheduled dispatch. Both send helpers
        // call this after every hit.
        mGa.dispatchLocalHits();
    }
    
    /**
     * Send a 'Screen view' hit to GA; it is assumed the tracker 
     * has been initialized before this method call.
     * 
     * @param name Name of the 'content view' to be sent to GA.
     */
    public static void sendAnalyticsScreenView(String name) 
	{
		// Set screen name.
        mTracker.setScreenName(name);
		
		// Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Dispatch the hits immediately
		dispatchHits();
    }

	/**
     * Send an 'Event' hit to GA; it is assumed the tracker has been initialized
     * before this method call. The value is only set when it is not null.
     * 
     * @param category The event category.
     * @param action The event action.
     * @param label The event label.
     * @param value The optional event value or null.
     */
    public static void sendAnalyticsEvent(String category, String action, String label, Long value) 
	{
    	// setValue takes a primitive long, so passing a null Long would throw on unboxing. The
    	// null case builds the event without a value.
    	if (value != null)
    	{
			// Set event
			mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build());
    	}
    	else
    	{
			// Set event
			mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
    	}
		
		// Dispatch the hits immediately
		dispatchHits();
    }
}
