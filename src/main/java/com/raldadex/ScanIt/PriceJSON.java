/*
 * Plain record of one price with its store, country, discount, date and discount validity.
 */
package com.raldadex.ScanIt;

class PriceJSON {

    public String storeName;
    public int storeID;
    public String countryName;
    public int countryID;
    public double price;
    public int discount;
    public String date;
    public String discountDateValidity;
}
