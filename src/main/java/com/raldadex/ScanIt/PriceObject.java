/*
 * String-typed price record whose fields start empty, except discount at "0" and country_id at
 * "204", plus a list of amount-unit objects that starts empty.
 */
package com.raldadex.ScanIt;

import java.util.ArrayList;
import java.util.List;

class PriceObject {

    String barcode = "";
    String price = "";
    String store = "";
    String store_key = "";
    String store_id = "";
    String store_branch_id = "";
    /**
     * String form of the same 204 default that PriceObjectD keeps as an int.
     */
    String country_id = String.valueOf(204);
    String discount = "0";
    String date = "";
    String discount_date_validity = "";
    List<AmountUnitObject> au = new ArrayList<>();

    public PriceObject() {}
}
