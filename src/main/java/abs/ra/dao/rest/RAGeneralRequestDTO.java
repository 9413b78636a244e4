/*
 * Base request that carries app, user, plant and device identification. Every request class in
 * these files inherits it, and each field is serialized by Gson under a two-letter key.
 * Implementing Serializable also lets subclasses travel through Java serialization.
 */
package abs.ra.dao.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RAGeneralRequestDTO implements Serializable {

	@SerializedName(value = "AV")
	private String appVersion;
	
	@SerializedName(value = "MU")
	private String mobileUser;
	
	/**
	 * This is a String like every other field here, and it goes into every serialized request
	 * under PW.
	 */
	@SerializedName(value = "PW")
	private String password;
	
	@SerializedName(value = "PC")
	private String plantCode;
	
	@SerializedName(value = "MC")
	private String mobileDeviceCode;
	
	@SerializedName(value = "AC")
	private String appCode;

	/**
	 * Every field is a String, so any field left null is dropped from Gson output by default.
	 */
	@SerializedName(value = "UI")
	private String uuid;
	
	@SerializedName(value = "OV")
	private String osVersion;
	
	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getMobileUser() {
		return mobileUser;
	}

	public void setMobileUser(String mobileUser) {
		this.mobileUser = mobileUser;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	public String getMobileDeviceCode() {
		return mobileDeviceCode;
	}

	public void setMobileDeviceCode(String mobileDeviceCode) {
		this.mobileDeviceCode = mobileDeviceCode;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
}
