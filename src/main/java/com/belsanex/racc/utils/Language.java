/*
 * Resolves string resources by building a name from an id, a language suffix and optionally a
 * company, falling back to less specific names and finally to the "_en" suffix; a name that is
 * never found, or any lookup error, gives an empty string.
 */
package com.belsanex.racc.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Strings are looked up by name in the com.belsanex.racc package, with the language as part of
 * the name rather than through Android locale qualifiers.
 */
public class Language {

	private static final String packageName = "com.belsanex.racc";

	/**
	 * Takes the language from Configuration, so text follows the saved setting rather than the
	 * device locale.
	 */
	public static String getString(String id, Context ctx){
		return getString(id, Configuration.getLanguage(ctx), ctx);
	}

	public static String getString(String id, Context ctx, String company){
		return getString(id, Configuration.getLanguage(ctx),company, ctx);
	}

	public static String getString(String id, String language, Context ctx){
		String str = "";
		try{
			Resources res = ctx.getResources();
			// getIdentifier returns 0 when no such name exists, which triggers the fallback.
			int resId = res.getIdentifier(id+language, "string", packageName);
			if(resId != 0){
				str = res.getString(resId);
			}else{
				//return en
				resId = res.getIdentifier(id+"_en", "string", packageName);
				if(resId != 0)
					str = res.getString(resId);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return str;
	}

	public static String getString(String id, String language, String company, Context ctx){
		String str = "";
		try{
			Resources res = ctx.getResources();
			// For id "radar", language "_es" and company "x", the names tried are "radar_es_x",
			// then "radar_es", then "radar_en".
			int resId = res.getIdentifier(id + language + "_" + company, "string", packageName);
			if (resId != 0) {
				str = res.getString(resId);
			} else {
				//return lan
				resId = res.getIdentifier(id + language, "string",packageName);
				if (resId != 0) {
					str = res.getString(resId);
				} else {
					//return en
					resId = res.getIdentifier(id + "_en", "string",packageName);
					if (resId != 0)
						str = res.getString(resId);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return str;
	}
}
