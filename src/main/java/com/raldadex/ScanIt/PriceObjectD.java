/*
 * Typed counterpart of PriceObject: price is a Double, and ids and discount are ints, with the
 * same 204 country default and no amount-unit list.
 */
package com.raldadex.ScanIt;

class PriceObjectD {

    String barcode = "";
    Double price = 0.0;
    int store_id = 0;
    String store_name = "";
    int store_branch_id = 0;
    int country_id = 204;
    int discount = 0;
    String date = "";
    String discount_date_validity = "";

    public PriceObjectD() {}
}
