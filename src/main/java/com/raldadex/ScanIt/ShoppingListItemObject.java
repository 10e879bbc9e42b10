package com.raldadex.ScanIt;

import java.util.ArrayList;

/*
Business object for individual item in the shopping list
 */
class ShoppingListItemObject {
    long id = 0;
    String barcode = "";
    String name = "";
    int checked = 0;
    String date = "";
    String updated = "";
    String amount = "";
    String receipt_record = "";
    Boolean isTitle = false;
    /**
     * Starts as an empty list, so callers can add prices without a null check.
     */
    ArrayList<PriceObjectD> prices = new ArrayList<PriceObjectD>();

    public ShoppingListItemObject() {

    }
}
