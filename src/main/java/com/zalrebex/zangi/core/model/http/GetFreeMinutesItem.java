/*
 * A country with a count and an id, all held as strings, and ordered by country name.
 */
package com.zalrebex.zangi.core.model.http;

public class GetFreeMinutesItem implements Comparable<GetFreeMinutesItem> {
	private String country;
	private String count;
	private String id;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCountry(String country)
	{
		this.country = country ;
	}
	public String getCountry()
	{
		return country ;
	}
	public void setCount(String count)
	{
		this.count = count ;
	}
	public String getCount()
	{
		return count ;
	}
	
	/**
	 * Orders by country ignoring case, so sorting gives alphabetical countries. Both items must
	 * have a non-null country, or a NullPointerException is thrown.
	 */
	@Override
	public int compareTo(GetFreeMinutesItem another) {
		return this.getCountry().compareToIgnoreCase(another.getCountry());
	}
}
