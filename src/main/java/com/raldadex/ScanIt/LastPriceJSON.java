/*
 * Plain data holder for one priced item, its store and a verification flag.
 */
package com.raldadex.ScanIt;

class LastPriceJSON {
    String barcode;
    String name;
    String date;

    double price;
    int discount;

    int storeID;
    String storeName;
    String storeKeyName;

    boolean isVerified;
}
