package com.raldadex.ScanIt;

import java.util.List;

// Class to get the list of articles (for items)
class DiscountJSON {
    /**
     * Stays null unless assigned, so readers must check it before iterating.
     */
    List<DiscountPriceJSON> articles;
    int latestPriceID;
}
