/*
 * Serializable holder for one member's data as plain strings: age, sex, province, several flags,
 * identifiers and a birth date. Because it extends ErrorBean, the same object can carry an error
 * code and message instead. ErrorBean does not implement Serializable, so those two inherited
 * fields are not written out and come back null after deserialization.
 */
package com.belsanex.racc.ws.model;

import java.io.Serializable;

/**
 * Clase que mantiene la informacion del socio
 * 
 */
public class DatosSocioBean extends ErrorBean implements Serializable {

	/**
	 * This is fixed so that serialized copies stay readable while the fields stay compatible.
	 * Changing it makes objects serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -7330206536969391161L;

	/**
	 * Each value is kept unparsed and stays null until set. No number, date or flag is checked
	 * here.
	 */
	private String AGE;
	private String SEX;
	private String PROVINCE;
	private String ANTIQUITY;
	private String ROBINSON;
	private String VEHICLE_INSURANCE;
	private String HOME_INSURANCE;
	private String BENEFICIARY;
	private String RACC_MASTER;
	private String STM;
	private String RACC_BONUS;
	private String RESULTDESCRIPTION;
	/**
	 * RESULTCODE and RESULTDESCRIPTION are ordinary data fields, separate from the inherited error
	 * pair. hasError() reads only the inherited fields.
	 */
	private String RESULTCODE;
	private String AFFILIATE_ID;
	private String DNI;
	private String FECHANACIMIENTO;

	public String getAGE() {
		return AGE;
	}

	public void setAGE(String aGE) {
		AGE = aGE;
	}

	public String getSEX() {
		return SEX;
	}

	public void setSEX(String sEX) {
		SEX = sEX;
	}

	public String getPROVINCE() {
		return PROVINCE;
	}

	public void setPROVINCE(String pROVINCE) {
		PROVINCE = pROVINCE;
	}

	public String getANTIQUITY() {
		return ANTIQUITY;
	}

	public void setANTIQUITY(String aNTIQUITY) {
		ANTIQUITY = aNTIQUITY;
	}

	public String getROBINSON() {
		return ROBINSON;
	}

	public void setROBINSON(String rOBINSON) {
		ROBINSON = rOBINSON;
	}

	public String getVEHICLE_INSURANCE() {
		return VEHICLE_INSURANCE;
	}

	public void setVEHICLE_INSURANCE(String vEHICLE_INSURANCE) {
		VEHICLE_INSURANCE = vEHICLE_INSURANCE;
	}

	public String getHOME_INSURANCE() {
		return HOME_INSURANCE;
	}

	public void setHOME_INSURANCE(String hOME_INSURANCE) {
		HOME_INSURANCE = hOME_INSURANCE;
	}

	public String getBENEFICIARY() {
		return BENEFICIARY;
	}

	public void setBENEFICIARY(String bENEFICIARY) {
		BENEFICIARY = bENEFICIARY;
	}

	public String getRACC_MASTER() {
		return RACC_MASTER;
	}

	public void setRACC_MASTER(String rACC_MASTER) {
		RACC_MASTER = rACC_MASTER;
	}

	public String getSTM() {
		return STM;
	}

	public void setSTM(String sTM) {
		STM = sTM;
	}

	public String getRACC_BONUS() {
		return RACC_BONUS;
	}

	public void setRACC_BONUS(String rACC_BONUS) {
		RACC_BONUS = rACC_BONUS;
	}

	public String getRESULTDESCRIPTION() {
		return RESULTDESCRIPTION;
	}

	public void setRESULTDESCRIPTION(String rESULTDESCRIPTION) {
		RESULTDESCRIPTION = rESULTDESCRIPTION;
	}

	public String getRESULTCODE() {
		return RESULTCODE;
	}

	public void setRESULTCODE(String rESULTCODE) {
		RESULTCODE = rESULTCODE;
	}

	public String getAFFILIATE_ID() {
		return AFFILIATE_ID;
	}

	public void setAFFILIATE_ID(String aFFILIATE_ID) {
		AFFILIATE_ID = aFFILIATE_ID;
	}

	public String getDNI() {
		return DNI;
	}

	public void setDNI(String dNI) {
		DNI = dNI;
	}

	public String getFECHANACIMIENTO() {
		return FECHANACIMIENTO;
	}

	public void setFECHANACIMIENTO(String fECHANACIMIENTO) {
		FECHANACIMIENTO = fECHANACIMIENTO;
	}
}
