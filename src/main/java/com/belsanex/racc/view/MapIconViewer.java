package com.belsanex.racc.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belsanex.racc.R;

import java.util.HashMap;

/**
 * Animates the icons of the map
 */
public class MapIconViewer implements IViewer {

	private static final int VISIBLE_TIMEOUT = 30*1000;
	
	private Activity mActivity;
	HashMap<Integer, View> mIconHash = new HashMap<Integer, View>(5);
	Animation mAnimFadeIn;
	Animation mAnimFadeOut;

	@Override
	public void create(Activity activity) {
		mActivity = activity;
		mAnimFadeIn = createFadeInAnimation();
		mAnimFadeOut = createFadeOutAnimation();
	}

	@Override
	public void resume() {
		Integer keys[] = mIconHash.keySet().toArray(new Integer[mIconHash.size()]);
		for (Integer resId : keys) {
			View image = mIconHash.get(resId);
			image.setAnimation(null);
			// All icons share this one instance; -1 starts it on the next drawn frame.
			mAnimFadeIn.setStartTime(-1);//First time Init
			mAnimFadeIn.setStartOffset(0);
			image.startAnimation(mAnimFadeIn);
		}
	}

	@Override
	public void pause() {
		Integer keys[] = mIconHash.keySet().toArray(new Integer[mIconHash.size()]);
		for (Integer resId : keys) {
			View image = mIconHash.get(resId);
			image.setAnimation(null);
			image.startAnimation(mAnimFadeOut);
		}
	}

	@Override
	public void destroy() {
		removeAllIcons();// librar el image view
		// After this, any further call throws, because the map is null.
		mIconHash = null;
		mActivity = null;
	}

	/**
	 * Adds an image view which have to be animated. (setAnimation) <br>
	 * @param resId image view resource identifier
	 * @return the view if it had been added, null otherwise.
	 */
	public View addIcon(int resId) {
		//tengo image view?
		View image = mActivity.findViewById(resId);
		// findViewById gives null when the id is not in the layout; nothing is stored then.
		if(image!=null) {
			mIconHash.put(resId, image);
		}
		return image;
	}
	/**
	 * Adds an image view which have to be animated, keyed by its id.
	 * @param view image view to be added
	 */
	public void addIcon(View view) {
		// Views share one key when their ids match, so a later one replaces an earlier one.
		mIconHash.put(view.getId(), view);
	}
	
	/**
	 * Adds an image view which have to be animated. (setAnimation) <br>
	 * Sets the click listener.<br>
	 * @param resId image view resource identifier
	 * @return true if it had been added, false otherwise.
	 */
	public boolean addIcon(int resId, View.OnClickListener onClickListener) {
		//tengo image view?
		boolean imageExists = false;
		View image = addIcon(resId);
		if(image!=null) {
			image.setOnClickListener(onClickListener);
			imageExists = true;
		}
		return imageExists;
	}

	/**
	 * Adds an image view which have to be animated. (setAnimation) <br>
	 * Sets the click listener.<br>
	 * Sets the tag to specific resource identifier.<br>
	 * @param resId image view resource identifier
	 * @return true if it had been added, false otherwise.
	 */
	public boolean addIcon(int resId, View.OnClickListener clkListener, Object tag) {
		boolean imageExists = false;
		View image = addIcon(resId);
		if(image!=null) {
			image.setOnClickListener(clkListener);
			// Tag keys must be resource ids, which resId is, since it was found by findViewById.
			image.setTag(resId, tag);
			imageExists = true;
		}
		return imageExists;
	}
	
	/**
	 * Adds a list of icons. (Only image view identifiers)
	 * 
	 * @param ids Identitifers of image views to be added.
	 */
	public void addIcons(int ...ids) {
		for(int i=0; i < ids.length; i++) {
			addIcon(ids[i]);
		}
	}

	/**
	 * Disable a user interaction. (Disable Image view)
	 * 
	 * @param id
	 */
	public void disableIcon(int id) {
		// Throws for an id that was never added.
		mIconHash.get(id).setEnabled(false);
	}
	/**
	 * Enable a user interaction. (Enable Image view)
	 * 
	 * @param id
	 */
	public void enableIcon(int id) {
		mIconHash.get(id).setEnabled(true);
	}
	
	/**
	 * Removes an _already added_ icon so stops to be animated
	 * 
	 * @param id
	 */
	public void removeIcon(int id) {
		// An id that was never added gives null, and removeView then throws.
		View image = mIconHash.remove(id);
		removeView(image);
	}
	
	/**
	 * Removes all added icons, stops all animations.
	 */
	public void removeAllIcons() {
		for(View img : mIconHash.values()) {
			//Stop
			removeView(img);
		}
		// Cleared after the loop so the values are not modified while iterating.
		mIconHash.clear();
	}

	private void removeView(View image) {
		image.setAnimation(null);
		// Throws if the view has no parent, e.g. when it is removed a second time.
		ViewGroup parent = (ViewGroup) image.getParent();
		parent.removeView(image);
	}
	
	/**
	 * Set Enabled/disabled the fade enabled.
	 * 
	 * @param resId
	 * @param enabled
	 */
	public void setIconFadeEnabled(int resId, boolean enabled) {
		if (mIconHash.containsKey(resId)) {
			View image = mIconHash.get(resId);
			if(enabled) {
				image.setAnimation(mAnimFadeIn);
			} else {
				image.setAnimation(null);
			}
			image.invalidate();
			animateUserInteraction();
		}
	}

	public void animateUserInteraction() {
		Integer keys[] = mIconHash.keySet().toArray(new Integer[mIconHash.size()]);
		//Re-starts any image cancelled by a user interaction
		for (Integer resId : keys) {
			View image = mIconHash.get(resId);

			Animation anim = image.getAnimation();
			if(anim!=null) {
				if (anim.hasStarted() && !anim.hasEnded()) {
					// A start time of 0 makes the running cycle count as long elapsed. Clearing
					// the offset stops the 30 s wait from delaying it.
					anim.setStartTime(0);//Cancel any animation
					anim.setStartOffset(0);
					image.setAnimation(anim);
				}

				// An ended animation restarts on the next frame (-1) with no offset.
				if (anim.hasEnded()) {
					anim.setStartTime(-1);//Start again
					anim.setStartOffset(0);
					image.setAnimation(anim);
					image.invalidate();
				}
			}			
		}
	}
	
	/**
	 * Creates a fade in animation that repeats once in reverse, waiting
	 * VISIBLE_TIMEOUT millis before the repetition.
	 * 
	 * @return fade in animation
	 */
	private Animation createFadeInAnimation() {
		Animation anim = AnimationUtils.loadAnimation(mActivity , R.anim.almost_fade_in);
		// One reverse repeat makes it fade in and then fade back out.
		anim.setRepeatCount(1);
		anim.setZAdjustment(Animation.ZORDER_TOP);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				// The offset applies to the reverse half, so the icon stays visible
				// VISIBLE_TIMEOUT ms before fading. It stays on the shared instance until
				// animateUserInteraction or resume resets it.
				animation.setStartOffset(VISIBLE_TIMEOUT);//Offset between one animation and next one.
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		return anim;
	}
	
	/**
	 * Creates a fade out animation.
	 * 
	 * @return fade out animation, without offset
	 */
	private Animation createFadeOutAnimation() {
		Animation anim = AnimationUtils.loadAnimation(mActivity , R.anim.almost_fade_out);
		return anim;
	}
}
