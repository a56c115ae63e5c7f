/*
 * A list of top entries as strings, a currency code and rate, and a list of RatesListItem, one per
 * country, with plain accessors.
 */
package com.zalrebex.zangi.core.model.http;

import java.util.List;

public class RateRequestItem {
	List<String> top;
	String currenciesCode; 
	/**
	 * Stays 0.0 until set.
	 */
	double currenciesRate;
	List<RatesListItem> countries;

	public List<String> getTop() {
		return top;
	}
	public void setTop(List<String> top) {
		this.top = top;
	}
	public List<RatesListItem> getCountries() {
		return countries;
	}
	public void setCountries(List<RatesListItem> countries) {
		this.countries = countries;
	}
	public double getCurrenciesRate() {
		return currenciesRate;
	}
	public void setCurrenciesRate(double currenciesRate) {
		this.currenciesRate = currenciesRate;
	}
	public String getCurrenciesCode() {
		return currenciesCode;
	}
	public void setCurrenciesCode(String currenciesCode) {
		this.currenciesCode = currenciesCode;
	}

}
