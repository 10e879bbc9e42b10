/*
 * Holds one article's barcode and name, its list of prices, and an update type.
 */
package com.raldadex.ScanIt;

import java.util.List;

class MultiArticleJSON {
    String barcode;
    String name;
    List<PriceJSON> prices;
    public int updateType;
}
