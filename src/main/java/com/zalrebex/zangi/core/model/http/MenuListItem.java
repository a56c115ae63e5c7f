/*
 * Holds one selected value as a string, with a getter and setter.
 */
package com.zalrebex.zangi.core.model.http;

public class MenuListItem {
	private String selected ;
	
	public String getSelected() {
		return selected;
	}
	public void setSelected(String count) {
		this.selected = count;
	}
}
