/*
 * Fetches a member's data off the UI thread from the RACC_ID alone, then copies the DNI and the
 * converted birth date given to the constructor onto the result. When the return code is WSOK000,
 * it stores the data and asks the screen for its banner; any other non-null result shows its error
 * description. Rotation stays locked from onPreExecute until the end of onPostExecute, so the same
 * activity receives the result.
 */
package com.belsanex.racc.ws;

import android.os.AsyncTask;
import android.widget.Toast;

import com.belsanex.racc.TrafficScreen;
import com.belsanex.racc.utils.RotationUtils;
import com.belsanex.racc.utils.Utils;
import com.belsanex.racc.ws.controller.ControllerResolver;
import com.belsanex.racc.ws.controller.KeyStoreController;
import com.belsanex.racc.ws.model.DatosSocioBean;

public class RecuperarDatosUsuarioTask extends AsyncTask<Void, Void, DatosSocioBean> {

	private TrafficScreen mActivity;
	private String RACC_ID;
	private String DNI;
	private String FECHANACIMIENTO;

	public RecuperarDatosUsuarioTask(TrafficScreen mActivity, String RACC_ID, String DNI, String FECHANACIMIENTO) {
		super();
		this.mActivity = mActivity;
		this.RACC_ID = RACC_ID;
		this.DNI = DNI;
		this.FECHANACIMIENTO = FECHANACIMIENTO;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		RotationUtils.disableRotation(mActivity);
	}

	@Override
	protected DatosSocioBean doInBackground(Void... pUrl) {
		return ControllerResolver.getUserservice().datosSocioWS(RACC_ID);
	}

	@Override
	protected void onPostExecute(DatosSocioBean result) {
		if (result != null) {
			result.setDNI(DNI);
			result.setFECHANACIMIENTO(Utils.transformToDate(FECHANACIMIENTO));
		}
		super.onPostExecute(result);
		// A null result, which datosSocioWS gives on any failure, shows nothing and only
		// re-enables rotation.
		if (result != null && result.getCodigoRetorno().equalsIgnoreCase("WSOK000")) {
			KeyStoreController.getKeyStore(mActivity).setDatosSocio(result);
			mActivity.getBanner();
		} else if (result != null) {
			Toast.makeText(mActivity, result.getErrorDescription(), Toast.LENGTH_SHORT).show();
		}
		RotationUtils.enableRotation(mActivity);
	}
}
