/*
 * A price and a quantity, both doubles, used for the callback and outgoing call entries of
 * CallBackCallOutPriceName.
 */
package com.zalrebex.zangi.core.model.http;

public class CallBackItem {
	double price;
	double quantity;
	
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public double getQuantity() {
		return quantity;
	}
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

}
