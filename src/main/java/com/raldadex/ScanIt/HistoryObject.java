/*
 * Plain data holder: an integer id defaulting to 0, string fields defaulting to empty, and manual
 * defaulting to "0".
 */
package com.raldadex.ScanIt;

class HistoryObject {
	int id=0;
	String barcode="", name="", price="", store_id="", store_branch_id="", store_name="", country_id="";
	String discount="", discount_date_validity="", receipt_record="", location_x="", location_y="", manual="0", date="";

	public HistoryObject() {}
}
