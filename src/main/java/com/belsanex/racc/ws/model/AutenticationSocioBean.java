/*
 * Holds the reply to a member login: a result code, its description and the affiliate_id, next to
 * the error code and message inherited from ErrorBean.
 */
package com.belsanex.racc.ws.model;

public class AutenticationSocioBean extends ErrorBean {

	/**
	 * This is separate from the inherited codigoRetorno, and hasError() does not read it.
	 */
	private String resultCode;
	private String restultDescription;
	
    private String affiliate_id;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getRestultDescription() {
        return restultDescription;
    }

    public void setRestultDescription(String restultDescription) {
        this.restultDescription = restultDescription;
    }

    public String getAffiliate_id() {
        return affiliate_id;
    }

    public void setAffiliate_id(String affiliate_id) {
        this.affiliate_id = affiliate_id;
    }


	
}
