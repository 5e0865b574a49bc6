/*
 * Keeps a set of icon views from an activity's layout, keyed by view id, and runs shared fade
 * animations over them. create must come first, because addIcon looks views up through the stored
 * activity and both animations are loaded there. resume fades every icon in, pause fades each one
 * out, and destroy detaches them from their parents and drops the map and activity. All icons
 * share one fade-in and one fade-out instance, and animateUserInteraction restarts running or
 * finished fades so the icons stay in step.
 */
package com.jalteren.lib.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalteren.lib.R;

import java.util.HashMap;

public class MapIconViewer implements IViewer
{
	// Properties
	// ----------

	private static final int VISIBLE_TIMEOUT = 30000;

	// Members
	// -------

	private Activity mActivity;
	/**
	 * Keys are view ids, so adding a second view with the same id replaces the first; the capacity
	 * of 5 is only an initial size.
	 */
	HashMap<Integer, View> mIconHash = new HashMap<Integer, View>(5);
	Animation mAnimFadeIn, mAnimFadeOut;


	// Operations
	// ----------

	public void create(Activity activity)
	{
		mActivity = activity;
		mAnimFadeIn = createFadeInAnimation();
		mAnimFadeOut = createFadeOutAnimation();
	}

	public void resume()
	{
		// Start animation
		for (Integer key : mIconHash.keySet())
		{
			View view = mIconHash.get(key);
			view.setAnimation(null);
			// A start time of -1 means start on the first frame. The offset is reset because the
			// repeat listener may have left a 30-second delay from an earlier run.
			mAnimFadeIn.setStartTime(-1);
			mAnimFadeIn.setStartOffset(0);
			view.startAnimation(mAnimFadeIn);
		}
	}

	public void pause()
	{
		// End animation
		for (Integer key : mIconHash.keySet())
		{
			View view = mIconHash.get(key);
			view.setAnimation(null);
			view.startAnimation(mAnimFadeOut);
		}
	}

	public void destroy()
	{
		// Clean up
		removeAllIcons();
		// destroy is final: create does not rebuild the map, so later calls that use it will fail.
		mIconHash = null;
		mActivity = null;
	}

	public View addIcon(int resId)
	{
		// An id missing from the activity's layout returns null and stores nothing.
		View view = mActivity.findViewById(resId);
		if (view != null)
			mIconHash.put(resId, view);
		return view;
	}

	public void addIcon(View view)
	{
		// The view's own id is the key, so views without an id all collide on the same key.
		mIconHash.put(view.getId(), view);
	}

	public boolean addIcon(int resId, View.OnClickListener onClickListener)
	{
		boolean addOk = false;
		View view = addIcon(resId);
		if (view != null)
		{
			view.setOnClickListener(onClickListener);
			addOk = true;
		}
		return addOk;
	}

	public boolean addIcon(int resId, View.OnClickListener onClickListener, Object tagObj)
	{
		boolean addOk = false;
		View view = addIcon(resId);
		if (view != null)
		{
			view.setOnClickListener(onClickListener);
			// View.setTag with a key requires an application resource id, which resId is expected
			// to be here.
			view.setTag(resId, tagObj);
			addOk = true;
		}
		return addOk;
	}

	public void addIcons(int... resIds)
	{
		for (int i = 0; i < resIds.length; i++)
			addIcon(resIds[i]);
	}

	public void setIconsVisibility(int visibility)
	{
		for (View view : mIconHash.values())
		{
			// The animation is cleared first so a running fade does not mask the new visibility.
			view.setAnimation(null);
			view.setVisibility(visibility);
			view.invalidate();
		}
	}

	public void disableIcon(int resId)
	{
		// resId must have been added first; otherwise the lookup returns null.
		mIconHash.get(resId).setEnabled(false);
	}

	public void enableIcon(int resId)
	{
		mIconHash.get(resId).setEnabled(true);
	}

	public void removeIcon(int resId)
	{
		View view;

		// The view leaves the map first and is then detached from its parent, so resId must be
		// registered and the view attached.
		view = mIconHash.remove(resId);
		removeView(view);
	}

	public void removeAllIcons()
	{
		for (View view : mIconHash.values())
			removeView(view);
		// Clearing after the loop, rather than removing inside it, avoids modifying the map while
		// iterating over its values.
		mIconHash.clear();
	}

	private void removeView(View view)
	{
		view.setAnimation(null);
		ViewGroup parent = (ViewGroup)(view.getParent());
		parent.removeView(view);
	}

	public void setIconFadeEnabled(int resId, boolean enabled)
	{
		// Ids that were never added are ignored.
		if (mIconHash.containsKey(resId))
		{
			View image = mIconHash.get(resId);
			if (enabled)
				image.setAnimation(mAnimFadeIn);
			else
				image.setAnimation(null);
			image.invalidate();
			// After one icon's fade changes, all icons are re-synced.
			animateUserInteraction();
		}
	}

	// Intended for external use, and also as internal callback to keep all icons synced
	public void animateUserInteraction()
	{
		for (Integer key : mIconHash.keySet())
		{
			View image = mIconHash.get(key);
			Animation anim = image.getAnimation();
			if (anim != null)
			{
				// A running animation gets start time 0 and no offset, while a finished one is
				// rescheduled to begin on its next drawn frame.
				if (anim.hasStarted() && !anim.hasEnded())
				{
					anim.setStartTime(0);
					anim.setStartOffset(0);
					image.setAnimation(anim);
				}
				if (anim.hasEnded())
				{
					anim.setStartTime(Animation.START_ON_FIRST_FRAME);
					anim.setStartOffset(0);
					image.setAnimation(anim);
					image.invalidate();
				}
			}
		}
	}


	// Privates
	// --------

	private Animation createFadeInAnimation()
	{
		// Create animation to keep the icons around, and re-animate after 30 seconds
		Animation anim =
			AnimationUtils.loadAnimation(mActivity, R.anim.almost_fade_in);
		// One repeat in REVERSE mode plays the fade forward and then backward once.
		anim.setRepeatCount(1);
		anim.setZAdjustment(Animation.ZORDER_TOP);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			@Override
			public void onAnimationRepeat(Animation animation)
			{
				// Keep animation synced with other map markers
				animation.setStartOffset(VISIBLE_TIMEOUT);
			}
			@Override
			public void onAnimationEnd(Animation animation)
			{
			}
		});
		return anim;
	}

	private Animation createFadeOutAnimation()
	{
		Animation anim =
			AnimationUtils.loadAnimation(mActivity, R.anim.almost_fade_out);
		return anim;
	}
}
