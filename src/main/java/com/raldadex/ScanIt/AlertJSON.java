/*
 * Data holder for one alert: its type code, creation text, message and name.
 */
package com.raldadex.ScanIt;

class AlertJSON 
{
	public int alertType;
	
	public String created;
	public String alert;
	
	public String alertName;
	
	public AlertJSON()
	{
	}
		
} // 'AlertJSON' class
