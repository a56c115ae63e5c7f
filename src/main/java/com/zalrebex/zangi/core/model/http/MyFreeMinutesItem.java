/*
 * A country with a count held as a boxed Double, so the count can be null when it was never set.
 */
package com.zalrebex.zangi.core.model.http;

public class MyFreeMinutesItem {
	private String country;
	private Double count;
	

	public void setCountry(String country)
	{
		this.country = country ;
	}
	public String getCountry()
	{
		return country ;
	}
	public void setCount(Double count)
	{
		this.count = count ;
	}
	public Double getCount()
	{
		return count ;
	}
}
