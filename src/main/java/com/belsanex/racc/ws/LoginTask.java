/*
 * Authenticates a member by NIF and birth date on a background thread, showing a progress dialog
 * from onPreExecute until onPostExecute dismisses it. If the return code is WSOK000, it reveals
 * the config shape, starts RecuperarDatosUsuarioTask with the returned affiliate id and the same
 * credentials, marks the user valid in the key store and shows a greeting. Any other outcome shows
 * a failure dialog that offers a support call and marks the user not valid. Both dialogs inflate a
 * custom layout into a title-less Dialog with a faint translucent background.
 */
package com.belsanex.racc.ws;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belsanex.racc.R;
import com.belsanex.racc.TrafficScreen;
import com.belsanex.racc.utils.Configuration;
import com.belsanex.racc.utils.Language;
import com.belsanex.racc.utils.Utils;
import com.belsanex.racc.ws.controller.ControllerResolver;
import com.belsanex.racc.ws.controller.KeyStoreController;
import com.belsanex.racc.ws.model.AutenticationSocioBean;
import com.belsanex.racc.ws.model.DatosSocioBean;

public class LoginTask extends AsyncTask<Void, Void, AutenticationSocioBean> {

	private TrafficScreen mActivity;
	private String nif;
	private String fechaNacimiento;
	/**
	 * Created in onPreExecute, so it already exists when onPostExecute dismisses it.
	 */
	ProgressDialog dialog_login;

	public LoginTask(TrafficScreen activity, String nif, String fecha) {
		this.mActivity = activity;
		this.nif = nif;
		this.fechaNacimiento = fecha;
	}

	/*
	 * Muestra dialogo de login OK
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showLoginHelloDialog() {
		LayoutInflater factory = mActivity.getLayoutInflater();
		// Inflated with a null parent because the Dialog becomes its container through
		// setContentView.
		View view = factory.inflate(R.layout.dialog_text_bold, null);

		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Color.argb(14, 0, 0, 0) is black with alpha 14 out of 255, about 5% opacity, which gives
		// only a light dim behind the layout.
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.argb(14, 0, 0, 0)));
		dialog.setContentView(view);

		TextView mensaje = (TextView) view.findViewById(R.id.textViewText);
		mensaje.setTextSize(18);
		// Visible texts are looked up by key through Language.getString, so the dialog follows the
		// app's chosen language.
		mensaje.setText(Language.getString("login_hello",
				mActivity.getApplicationContext()));
		Button b_continue = (Button) view.findViewById(R.id.buttonContinue);
		b_continue.setText(Language.getString("continue",
				mActivity.getApplicationContext()));
		b_continue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}
	

	/*
	 * Muestra dialogo de credenciales invalidas
	 */
	@SuppressLint("NewApi")
	private void showLoginFailDialog() {
		LayoutInflater factory = mActivity.getLayoutInflater();
		View view = factory.inflate(R.layout.dialog_socio, null);

		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.argb(14, 0, 0, 0)));
		dialog.setContentView(view);

		TextView mensaje = (TextView) view.findViewById(R.id.textViewTitle);
		mensaje.setText(Language.getString("login_fail",
				mActivity.getApplicationContext()));
		Button b_si = (Button) view.findViewById(R.id.buttonYes);
		b_si.setText(Language.getString("login_call",
				mActivity.getApplicationContext()));
		// The yes button closes this dialog and opens a confirmation AlertDialog. Accepting fires
		// ACTION_VIEW with a tel: URI, which opens the dialer with the number filled in but does
		// not place the call.
		b_si.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage(
						Language.getString("bannercall", mActivity))
						.setCancelable(true)
						.setPositiveButton(Language.getString("accept", mActivity),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// A language code of "_es", compared ignoring case,
										// selects the first number; every other language gets the
										// second.
										if (Configuration
												.getLanguage(mActivity)
												.equalsIgnoreCase("_es")) {
											mActivity.startActivity(new Intent(
													Intent.ACTION_VIEW, Uri
															.parse("tel:900 000 000")));
										} else {
											mActivity.startActivity(new Intent(
													Intent.ACTION_VIEW, Uri
															.parse("tel:900 000 001")));
										}
									}
								})
						.setNegativeButton(Language.getString("cancel", mActivity),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Cancelling only closes the confirmation, and no dialer
										// is opened.
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();

				alert.show();
			}
		});
		Button b_no = (Button) view.findViewById(R.id.buttonNo);
		b_no.setText(Language.getString("login_close", mActivity));
		b_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Indeterminate progress dialog with an empty title.
		dialog_login = ProgressDialog.show(mActivity, "",
				Language.getString("loading", mActivity), true);

	}

	@Override
	protected AutenticationSocioBean doInBackground(Void... params) {
		// Runs off the UI thread; a null or failing result is handled in onPostExecute.
		return ControllerResolver.getUserservice().autenticationSocioWS(nif,
				fechaNacimiento);
	}

	@Override
	protected void onPostExecute(AutenticationSocioBean result) {
		super.onPostExecute(result);

		// Dismissed first so the result dialogs are not left behind the spinner.
		dialog_login.dismiss();

		if (result != null
				&& result.getCodigoRetorno().equalsIgnoreCase("WSOK000")) {
			mActivity.showConfigShape();
			// The follow-up task uses the affiliate id from this response together with the nif
			// and date the user typed.
			new RecuperarDatosUsuarioTask(mActivity, result.getAffiliate_id(),
					nif, fechaNacimiento).execute();
			// The key store's validity flag is stored as the string "YES" here and "NO" in the
			// failure branch.
			KeyStoreController.getKeyStore(mActivity).setIsValidUser("YES");
			showLoginHelloDialog();
		} else {
			// A null result and any return code other than WSOK000 both end up here.
			showLoginFailDialog();
			DatosSocioBean userData = new DatosSocioBean();
			userData.setDNI(nif);
			userData.setFECHANACIMIENTO(Utils.transformToDate(fechaNacimiento));
			KeyStoreController.getKeyStore(mActivity).setIsValidUser("NO");
		}

	}

}
