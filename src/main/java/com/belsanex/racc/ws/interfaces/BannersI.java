package com.belsanex.racc.ws.interfaces;

import com.belsanex.racc.ws.model.BannerRetornoBean;
import com.belsanex.racc.ws.model.ErrorBean;

/**
 * Banner service: fetches the banner to show and logs a click on it. Both calls return null when
 * the service could not be reached.
 */
public interface BannersI {

	/**
	 * Metodo que devuelve el banner a mostrar al usuario
	 * @param id_usuario "0" para un usuario anonimo; los datos de socio solo se envian si no es "0"
	 * @param localizacion_x latitud
	 * @param localizacion_y longitud
	 * @return Bean del banner, con el codigo de retorno del WS
	 */
	public BannerRetornoBean fetchBanner(String id_usuario, String localizacion_x, String localizacion_y, String uso_app,
			String ranking_usuario, String tipo_dispositivo, String app, String id_socio, String edad,
			String antiguedad, String sexo, String provincia, String robinson, String seguro_auto, String seguro_hogar,
			String beneficiario, String racc_master, String stm, String bonus_racc);

	/**
	 * Metodo que registra el click del usuario sobre el banner
	 * @param banner Banner obtenido con fetchBanner
	 * @return Bean con el codigo de retorno del WS
	 */
	public ErrorBean clickBanner(BannerRetornoBean banner);
}
