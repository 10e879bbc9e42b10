/*
 * Plain record of one store's minimum, maximum, average and discount prices, all kept as strings,
 * or a header row.
 */
package com.raldadex.ScanIt;

class PriceHistoryJSON {

    public Boolean isHeader;
    public String storeName;
    public String storeKeyName;
    public String priceMin;
    public String priceMax;
    public String priceAverage;
    public String priceDiscount;
}
