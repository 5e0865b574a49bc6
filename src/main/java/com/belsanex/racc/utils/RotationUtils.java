/*
 * Locks an activity to its current screen orientation, unlocks it again and hides the soft
 * keyboard. The Fragment variant of disableRotation first waits for the fragment to have an
 * activity. enableRotation clears a lock set by disableRotation by requesting the unspecified
 * orientation.
 */
package com.belsanex.racc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

public class RotationUtils {

	public static void disableRotation(Fragment f) {
		// Polls every 100 ms and gives up after 101 sleeps, about 10 seconds, blocking the calling
		// thread meanwhile; interrupts are ignored and polling continues.
		int count = 0;
		// wait until the fragment is attached to an activity
		while (f.getActivity() == null) {
			if (count > 100) {
				return;
			}
			count++;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
		Activity activity = f.getActivity();

		// Any other orientation value matches no case and leaves the requested orientation
		// unchanged.
		switch (activity.getResources().getConfiguration().orientation) {
		case android.content.res.Configuration.ORIENTATION_PORTRAIT:
			// Below FROYO, only the plain portrait and landscape locks are used and display
			// rotation is not read.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else{
				int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
				// Locks the side currently up instead of forcing the default: for example,
				// portrait at rotation 180 locks reverse portrait, while at 0 it locks plain
				// portrait.
				if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180){
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}else{
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			break;
		case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else{
				int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
				// For example, landscape at rotation 270 falls to the else branch and locks
				// reverse landscape.
				if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90){
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}else{
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			break;
		}
	}

	public static void enableRotation(Fragment f) {
		// With no activity attached there is nothing to unlock, so this returns without waiting.
		if (f.getActivity() == null) {
			return;
		}
		int count = 0;
		while (f.getActivity() == null) {
			if (count > 100) {
				return;
			}
			count++;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
		// Unspecified lets the system pick the orientation again, undoing disableRotation.
		f.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}


	public static void hideSoftKeyBoard(Activity activity){
		InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = activity.getCurrentFocus();
		// With a focused view, its window token hides the keyboard; HIDE_NOT_ALWAYS leaves the
		// keyboard up if it was force-shown.
		if(v != null){
			IBinder binder = v.getWindowToken();
			inputManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
		}else{
			// With nothing focused, the window's soft input mode is set to always hidden instead.
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
	
	public static void hideSoftKeyBoard(Activity act, AutoCompleteTextView myEditText){
		InputMethodManager imm = (InputMethodManager)act.getSystemService(
	      Context.INPUT_METHOD_SERVICE);
		// Uses the given text view's window token, so the view has to be attached to a window for
		// this to take effect.
		imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
	}
	
	/**
	 * Same orientation mapping as the Fragment version, applied at once without waiting for an
	 * activity.
	 */
	public static void disableRotation(Activity f) {
		
		Activity activity = f;

		switch (activity.getResources().getConfiguration().orientation) {
		case android.content.res.Configuration.ORIENTATION_PORTRAIT:
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else{
				int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
				if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180){
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}else{
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			break;
		case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else{
				int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
				if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90){
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}else{
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			break;
		}
	}

	public static void enableRotation(Activity f) {
		int count = 0;
		while (f == null) {
			if (count > 100) {
				return;
			}
			count++;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
		f.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
