/*
 * One destination in a country's price list: its name, dialing code and price as a double, each
 * with a plain getter and setter.
 */
package com.zalrebex.zangi.core.model.http;

public class CountryPricesListItem {
	String destination;
   	String code ;
   	double price ;
   	
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	
	
}
