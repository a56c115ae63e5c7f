/*
 * A country's description and code, its currency code and rate, and a list of per-destination
 * prices held as CountryPricesListItem.
 */
package com.zalrebex.zangi.core.model.http;

import java.util.List;

public class CountryPriceItem {
	String description;
	String code;
	String currenciesCode;
	/**
	 * Stays 0.0 until set.
	 */
	double currenciesRate;

	List<CountryPricesListItem> prices;
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * The list field is named prices, but these accessors expose it as a bean property named
	 * "price".
	 */
	public List<CountryPricesListItem> getPrice() {
		return prices;
	}
	public void setPrice(List<CountryPricesListItem> price) {
		this.prices = price;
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
