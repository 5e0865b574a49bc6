/*
 * Keeps session state in a private SharedPreferences file. Member data and banner data are stored
 * as Gson JSON strings, and the validity token is stored as plain text. An empty string means
 * absent, so clearing blanks the value rather than removing the key, and the getters turn empty or
 * unparseable JSON into null. Every method catches and discards exceptions, so a failed write goes
 * unnoticed.
 */
package com.belsanex.racc.ws.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsanex.racc.ws.model.BannerRetornoBean;
import com.belsanex.racc.ws.model.DatosSocioBean;
import com.google.gson.Gson;

public class KeyStoreController {

	// PREFERENCES
	protected static final String SETTINGS = "Racc-Update1";

	// SHARED PREFERENCES
	protected static final String DATOS_SOCIO = "datosSocio";
	protected static final String DATOS_BANNER = "datosBanner";
	protected static final String VALID_USER = "isValidUser";

	/**
	 * Created by the first getKeyStore call; later calls return it and ignore the Context they
	 * pass.
	 */
	private static KeyStoreController singleton = null;
	private SharedPreferences preferences = null;

	private KeyStoreController(Context c) {
		preferences = c.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
	}

	public static KeyStoreController getKeyStore(Context c) {
		if (singleton == null) {
			singleton = new KeyStoreController(c);
		}
		return singleton;
	}

	public DatosSocioBean getDatosSocio() {
		DatosSocioBean ds = null;
		try {
			Gson gson = new Gson();
			String datos = preferences.getString(DATOS_SOCIO, "");
			// Empty means no stored member. Malformed JSON throws inside fromJson and also ends as
			// null through the catch.
			ds = (datos.equalsIgnoreCase("") ? null : gson.fromJson(datos, DatosSocioBean.class));
		} catch (Exception ex) {
			ds = null;
		}
		return ds;
	}

	public void setDatosSocio(DatosSocioBean ds) {
		SharedPreferences.Editor editor;
		try {
			editor = preferences.edit();
			Gson gson = new Gson();
			String json = gson.toJson(ds);
			editor.putString(DATOS_SOCIO, json);
			// commit writes synchronously, and its boolean success result is not checked.
			editor.commit();
		} catch (Exception ex) {
		}
	}

	public void closeSession() {
		SharedPreferences.Editor editor;
		try {
			editor = preferences.edit();
			editor.putString(DATOS_SOCIO, "");
			editor.commit();
		} catch (Exception ex) {
		}
	}

	public boolean isUserLogged() {
		boolean isLogged = false;
		try {
			String datos = preferences.getString(DATOS_SOCIO, "");
			// Any non-empty stored member string counts as logged in; its JSON is not parsed here.
			isLogged = (datos.equalsIgnoreCase("") ? false : true);
		} catch (Exception ex) {
			isLogged = false;
		}
		return isLogged;
	}

	public boolean isUserValid() {
		boolean b = false;
		try {
			String datos = preferences.getString(VALID_USER, "");
			// Example: "" or "no" in any case gives false, and "SI" or any other text gives true.
			b = (datos.equalsIgnoreCase("") || datos.equalsIgnoreCase("NO") ? false : true);
		} catch (Exception ex) {
			b = false;
		}
		return b;
	}

	public void setIsValidUser(String token) {
		SharedPreferences.Editor editor;
		try {
			editor = preferences.edit();
			editor.putString(VALID_USER, token);
			editor.commit();
		} catch (Exception ex) {
		}
	}
	
	public BannerRetornoBean getDatosBanner() {
		BannerRetornoBean ds = null;
		try {
			Gson gson = new Gson();
			String datos = preferences.getString(DATOS_BANNER, "");
			ds = (datos.equalsIgnoreCase("") ? null : gson.fromJson(datos, BannerRetornoBean.class));
		} catch (Exception ex) {
			ds = null;
		}
		return ds;
	}

	public void setDatosBanner(BannerRetornoBean ds) {
		SharedPreferences.Editor editor;
		try {
			editor = preferences.edit();
			Gson gson = new Gson();
			String json = gson.toJson(ds);
			editor.putString(DATOS_BANNER, json);
			editor.commit();
		} catch (Exception ex) {
		}
	}

	public void cleanDatosBanner() {
		SharedPreferences.Editor editor;
		try {
			editor = preferences.edit();
			editor.putString(DATOS_BANNER, "");
			editor.commit();
		} catch (Exception ex) {
		}
	}

}
