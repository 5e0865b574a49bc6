/*
 * Keeps one default SharedPreferences and its editor in static fields for subclasses; load must
 * run before any read or write, and save commits the pending edits.
 */
package com.jalteren.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BasePreferences {

    protected static SharedPreferences settings;
    protected static SharedPreferences.Editor editor;

    public static void load(Context ctx) {
        if(settings == null) {
            settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        // A fresh editor replaces the old one on every call, even when settings already exists.
        editor = settings.edit();
    }

    public static boolean save() {
        return editor.commit();
    }

    public static boolean loaded() {
        return settings != null;
    }
}
