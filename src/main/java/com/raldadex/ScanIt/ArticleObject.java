/*
 * Data holder for one article's barcode, name, date, price, discount, store and country. Strings
 * start empty, except the country id, and the article starts unverified.
 */
package com.raldadex.ScanIt;

class ArticleObject
{
	int id;
	
	String barcode;
	String name;
	String date;
	String price;
	
	int discount;
	
	String store_id;
	String store_name;
	String store_key_name;
	
	String country_id;
	
	boolean isVerified;
	
	public ArticleObject()
	{
		id = 0;
		
		barcode = "";
		
		name = "";
		date	= "";

		price	= "";
		
		discount = 0;
		
		store_id = "";
		store_name	= "";
		store_key_name = "";
		
		country_id = String.valueOf(204);
		
		isVerified = false;
	}
	
} // 'ArticleObject' class
