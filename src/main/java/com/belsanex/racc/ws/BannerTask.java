/*
 * Fetches a promotional banner for the TrafficScreen on a background thread and saves it before
 * asking the screen to show it. onPreExecute locks rotation. doInBackground calls the banner
 * service with the member's profile fields when the key store reports the user as both logged in
 * and valid, and with anonymous placeholders otherwise. onPostExecute stores a successful result
 * in the key store, calls showBanner and then re-enables rotation.
 */
package com.belsanex.racc.ws;

import android.os.AsyncTask;
import android.widget.Toast;

import com.belsanex.racc.TrafficScreen;
import com.belsanex.racc.utils.RotationUtils;
import com.belsanex.racc.ws.controller.ControllerResolver;
import com.belsanex.racc.ws.controller.KeyStoreController;
import com.belsanex.racc.ws.model.BannerRetornoBean;
import com.belsanex.racc.ws.model.DatosSocioBean;

public class BannerTask extends AsyncTask<Void, Void, BannerRetornoBean> {

	private TrafficScreen mActivity;
	private String latitude, longitude;
	private DatosSocioBean datosSocio;

	public BannerTask(TrafficScreen activity, DatosSocioBean datos,
			String latitud, String longitud) {
		this.mActivity = activity;
		this.datosSocio = datos;
		this.latitude = latitud;
		this.longitude = longitud;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Locking rotation stops mActivity, which this task holds, from being recreated while the
		// request runs; onPostExecute unlocks it.
		RotationUtils.disableRotation(mActivity);

	}

	@Override
	protected BannerRetornoBean doInBackground(Void... params) {
		// Member data is sent only when both flags are true; if either is false the request goes
		// out with affiliate "0" and empty strings for every profile field.
		if (KeyStoreController.getKeyStore(mActivity.getApplicationContext())
				.isUserLogged()
				&& KeyStoreController
						.getKeyStore(mActivity.getApplicationContext())
						.isUserValid()) {
			// The affiliate id is passed twice: once as the first argument and again after the
			// fixed channel strings "movil" and "infotransit".
			return ControllerResolver.getBannerservice().fetchBanner(
					datosSocio.getAFFILIATE_ID(), latitude, longitude, "0", "0",
					"movil", "infotransit", datosSocio.getAFFILIATE_ID(),
					datosSocio.getAGE(), datosSocio.getANTIQUITY(),
					datosSocio.getSEX(), datosSocio.getPROVINCE(),
					datosSocio.getROBINSON(),
					datosSocio.getVEHICLE_INSURANCE(),
					datosSocio.getHOME_INSURANCE(),
					datosSocio.getBENEFICIARY(), datosSocio.getRACC_MASTER(),
					datosSocio.getSTM(), datosSocio.getRACC_BONUS());
		} else {
			return ControllerResolver.getBannerservice().fetchBanner(
					"0", latitude, longitude, "0", "0", "movil", "infotransit",
					"", "", "", "", "", "", "", "", "", "", "", "");
		}

	}

	@Override
	protected void onPostExecute(BannerRetornoBean result) {
		super.onPostExecute(result);

		try {
			// Only a non-null result whose return code equals WSOK000, ignoring case, is stored;
			// both branches still call showBanner.
			if (result != null
					&& result.getCodigoRetorno().equalsIgnoreCase("WSOK000")) {
				// The old banner data is cleared before the new result is written.
				KeyStoreController.getKeyStore(this.mActivity)
						.cleanDatosBanner();
				KeyStoreController.getKeyStore(this.mActivity).setDatosBanner(
						result);
				mActivity.showBanner();
			} else {
				mActivity.showBanner();
				Toast.makeText(mActivity, result.getErrorDescription(), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {

		}

		// Placed after the try/catch so rotation is restored whatever the request returned.
		RotationUtils.enableRotation(mActivity);
	}

}
