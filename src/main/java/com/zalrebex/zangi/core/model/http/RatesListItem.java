/*
 * A country description and phone code with landline and mobile rates stored as doubles.
 */
package com.zalrebex.zangi.core.model.http;

public class RatesListItem {
	String description;
	String phoneCode;
	double landline;
	double  mobile;
	
	/**
	 * The landline field is exposed through these accessors as a bean property named "lendline".
	 */
	public double getLendline() {
		return landline;
	}
	public void setLendline(double lendline) {
		this.landline = lendline;
	}
	public double getMobile() {
		return mobile;
	}
	public void setMobile(double mobile) {
		this.mobile = mobile;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getPhoneCode() {
		return phoneCode;
	}
	public void setPhoneCode(String phoneCode) {
		this.phoneCode = phoneCode;
	}	
}
