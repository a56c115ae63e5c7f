/*
 * Pairs a name with a Facebook id string; both are set and read as plain text with no checks.
 */
package com.zalrebex.zangi.core.model.http;

public class ListItem {
	private String name;
	private String facebookId;
	
	public void setName(String param)
	{
		this.name = param ;
	}
	
	public void setFacebookId(String param)
	{
		this.facebookId = param ;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getFacebookId()
	{
		return this.facebookId;
	}

}
