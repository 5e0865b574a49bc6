/*
 * Mutable holder for one returned banner: its identifiers, a checksum, an action type with url,
 * phone and image, and a user id. Because it is an ErrorBean, the same object can also carry an
 * error code and message.
 */
package com.belsanex.racc.ws.model;

public class BannerRetornoBean extends ErrorBean{

	private String id_banner; 
	private String id_codigo;
	private String web_code_afiliate;
	private String checksum_codigo;
	private String tipo_accion;
	private String url;
	private String tel;
	private String imagen;
	/**
	 * This starts as "0" rather than null, so getId_usuario() returns "0" until a setter replaces
	 * it. Every other field here starts null.
	 */
	private String id_usuario = "0";

	public String getTipo_accion() {
		return tipo_accion;
	}

	public void setTipo_accion(String tipo_accion) {
		this.tipo_accion = tipo_accion;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getImagen() {
		return imagen;
	}

	public void setImagen(String imagen) {
		this.imagen = imagen;
	}

	public String getId_usuario() {
		return id_usuario;
	}

	public void setId_usuario(String id_usuario) {
		this.id_usuario = id_usuario;
	}

	public String getId_banner() {
		return id_banner;
	}

	public void setId_banner(String id_banner) {
		this.id_banner = id_banner;
	}

	public String getId_codigo() {
		return id_codigo;
	}

	public void setId_codigo(String id_codigo) {
		this.id_codigo = id_codigo;
	}

	public String getWeb_code_afiliate() {
		return web_code_afiliate;
	}

	public void setWeb_code_afiliate(String web_code_afiliate) {
		this.web_code_afiliate = web_code_afiliate;
	}

	public String getChecksum_codigo() {
		return checksum_codigo;
	}

	public void setChecksum_codigo(String checksum_codigo) {
		this.checksum_codigo = checksum_codigo;
	}

	
	
}
