package com.jalteren.lib.data;

import com.jalteren.lib.core.TrafficDebug;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * An auscultator is a medical instrument physicians use to listen to internal bodily noises. This class
 * was written to listen for internal changes in the data used by this application
 */
public class DataAuscultator {
	
	/**
	 * Currently registered listeners, each mapped to its profile; a listener may appear here at
	 * most once.
	 */
	private final HashMap<SomethingHappendListener, ListenerProfile> mCurrentListeners;
	/**
	 * Profiles of unregistered listeners, kept while still referenced elsewhere so a later
	 * registerListener call can hand back the same profile.
	 */
	private final WeakHashMap<SomethingHappendListener, WeakReference<ListenerProfile>> mDeadListeners;
	
	public DataAuscultator() {
		mCurrentListeners = new HashMap<SomethingHappendListener, ListenerProfile>();
		mDeadListeners = new WeakHashMap<SomethingHappendListener, WeakReference<ListenerProfile>>();
	}
	
	public ListenerProfile registerListener(SomethingHappendListener regListener) {
		if (mCurrentListeners.containsKey(regListener)) {
			throw new IllegalArgumentException("Attempt to register a listener that already exists");
		}
		// Re-registering a listener that was unregistered earlier reuses its old profile, if it has
		// not been collected, instead of creating a new one.
		final WeakReference<ListenerProfile> deadRef = mDeadListeners.remove(regListener);
		ListenerProfile profile = deadRef == null ? null : deadRef.get();
		if (profile == null) {
			profile = new ListenerProfile(regListener);
		}
		mCurrentListeners.put(regListener, profile);
		
		return profile;
	}
	
	public void unregisterListener(SomethingHappendListener unregListener) {
		final ListenerProfile listenerProfile = mCurrentListeners.remove(unregListener);
		if (listenerProfile == null) {
			TrafficDebug.LogW("Attempt to remove listener that was never registered");
		} else {
			mDeadListeners.put(unregListener, new WeakReference<ListenerProfile>(listenerProfile));
		}
	}
	
	static class ListenerProfile {
		final SomethingHappendListener mListener;
		
		public ListenerProfile(SomethingHappendListener listener) {
			mListener = listener;
		}
	}
}
