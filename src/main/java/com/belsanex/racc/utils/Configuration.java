/*
 * Stores the app's user settings in a private SharedPreferences file, with a typed getter and
 * setter for each key. Getters return a fixed default when a key was never written. Setters write
 * with commit() and print and swallow any exception, so a failed write leaves the old value.
 */
package com.belsanex.racc.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Configuration {

	public static final int ENVIROMENT_PRE=0;
	public static final int ENVIROMENT_PRO=1;
	/**
	 * A compile-time constant, inlined into any class that reads it, so changing it means
	 * recompiling those classes.
	 */
	public static final int ENVIROMENT = ENVIROMENT_PRO;

	/**
	 * Name of the one preferences file that every accessor opens; renaming it or any key below
	 * makes earlier values unreadable, and getters then fall back to their defaults.
	 */
	private static final String PREF = "racc";
	/**
	 * A fixed flag, not a stored key.
	 */
	public static final boolean SHOW_UPDATE_I = true;
	private static final String SHOW_VOTE = "show_vote";
	private static final String SHOW_USERLOGIN = "dialoglogin";
	private static final String SHOW_ADVICE = "show_advice";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String ADVICE_COUNT = "advice_count";
	private static final String RADAR = "radar";
	private static final String GAS ="gas";

	private static final String CAMERAS ="cameras";
	private static final String PARKINGS ="parkings";

	private static final String LANGUAGE = "language";

	public static String getLanguage(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// The value is a suffix that Language appends to string names, so "_es" makes "radar"
		// resolve to "radar_es"; a missing key returns "_es" without storing it.
		String l = sp.getString(LANGUAGE, "_es");
		if(l == null){
			setLanguage(ctx, "_es");
			return "_es";
		}
		return l;
	}

	/**
	 * Also used by getLanguage to persist the default.
	 */
	public static void setLanguage(Context ctx, String lan){
		try{
			SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(LANGUAGE, lan);
			// commit() writes synchronously on the calling thread; its boolean result is ignored.
			editor.commit();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public static boolean getShowVote(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// The vote, login dialog and advice flags default to true, so they read as on until false
		// is stored.
		return sp.getBoolean(SHOW_VOTE, true);
	}

	public static void setShowVote(Context ctx, boolean vote){
		try{
			SharedPreferences sp = ctx.getSharedPreferences(PREF,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(SHOW_VOTE, vote);
			editor.commit();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public static boolean getShowDialogLogin(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return sp.getBoolean(SHOW_USERLOGIN, true);
	}

	public static void setShowDialogLogin(Context ctx, boolean vote){
		try{
			SharedPreferences sp = ctx.getSharedPreferences(PREF,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(SHOW_USERLOGIN, vote);
			editor.commit();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public static boolean getShowAdvice(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return sp.getBoolean(SHOW_ADVICE, true);
	}

	public static void setShowAdvice(Context ctx, boolean vote){
		try{
			SharedPreferences sp = ctx.getSharedPreferences(PREF,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(SHOW_ADVICE, vote);
			editor.commit();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public static int getLaunchCount(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// Defaults to 0; nothing here increments it, so callers read it, add and write it back.
		return sp.getInt(LAUNCH_COUNT, 0);
	}

	public static void setLaunchCount(Context ctx, int count){
		try{
			SharedPreferences sp = ctx.getSharedPreferences(PREF,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(LAUNCH_COUNT, count);
			editor.commit();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public static int getAdviceCount(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// Defaults to 1, unlike the launch count, so an unwritten advice count reads as 1.
		return sp.getInt(ADVICE_COUNT, 1);
	}

	public static void setAdviceCount(Context ctx, int count){
		try{
			SharedPreferences sp = ctx.getSharedPreferences(PREF,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(ADVICE_COUNT, count);
			editor.commit();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public static boolean getRadars(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// The radar, gas, camera and parking flags all default to false until a setter stores
		// true.
		return sp.getBoolean(RADAR, false);
	}


	public static void setRadars(Context ctx, boolean radar){
		try{
			SharedPreferences sp = ctx.getSharedPreferences(PREF,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(RADAR, radar);
			editor.commit();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public static boolean getGas(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return sp.getBoolean(GAS, false);
	}

	public static void setGas(Context ctx, boolean gas){
		try{
			SharedPreferences sp = ctx.getSharedPreferences(PREF,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(GAS, gas);
			editor.commit();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public static boolean getCameras(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return sp.getBoolean(CAMERAS, false);
	}

	public static void setCameras(Context ctx, boolean gas){
		try{
			SharedPreferences sp = ctx.getSharedPreferences(PREF,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(CAMERAS, gas);
			editor.commit();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public static boolean getParkings(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return sp.getBoolean(PARKINGS, false);
	}

	public static void setParkings(Context ctx, boolean gas){
		try{
			SharedPreferences sp = ctx.getSharedPreferences(PREF,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(PARKINGS, gas);
			editor.commit();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

}
