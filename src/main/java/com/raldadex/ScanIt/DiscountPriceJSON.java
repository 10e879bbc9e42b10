/*
 * Holds one item's price record with its store, country, discount, validity, update type and two
 * flags.
 */
package com.raldadex.ScanIt;

// Discounted item data
class DiscountPriceJSON {
    String barcode;
    String name;
    double price;
    String date;
    int storeID;
    String storeName;
    int countryID;
    int discount;
    String discountDateValidity;
    int updateType;

    boolean isVerified;
    boolean isUserIgnored;
}
