/*
 * Holds an amount, a unit code and a price, which start as empty strings and 0.
 */
package com.raldadex.ScanIt;

class AmountUnitObject
{
	String amount;
	int unit;
	String price;
	
	public AmountUnitObject()
	{
		amount = "";
		unit = 0;
		price = "";
	}
	
} // 'AmountUnitObject' class
