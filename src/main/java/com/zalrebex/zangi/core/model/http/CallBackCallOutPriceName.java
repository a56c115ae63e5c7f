/*
 * Price data for one country: the currency code, phone code and country name, plus two
 * CallBackItem entries, one for callback and one for outgoing calls, each read and set through
 * plain accessors.
 */
package com.zalrebex.zangi.core.model.http;

public class CallBackCallOutPriceName {
	String currencyCode;
	/**
	 * callBack and outCall share the CallBackItem type, and each holds its own price and quantity.
	 */
	CallBackItem callBack;
	CallBackItem outCall;
	String phoneCode;
	String countryName;

	public String getCurrencyCode() {
		return currencyCode;
	}
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}
	public CallBackItem getCallBack() {
		return callBack;
	}
	public void setCallBack(CallBackItem callBack) {
		this.callBack = callBack;
	}
	public CallBackItem getOutCall() {
		return outCall;
	}
	public void setOutCall(CallBackItem outCall) {
		this.outCall = outCall;
	}
	public String getPhoneCode() {
		return phoneCode;
	}
	public void setPhoneCode(String phoneCode) {
		this.phoneCode = phoneCode;
	}
	public String getCountryName() {
		return countryName;
	}
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
}
