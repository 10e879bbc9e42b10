/*
 * Holds one search result, parsed by Gson or built as a placeholder.
 */
package com.raldadex.ScanIt;

class SearchArticleJSON
{
    String name;
    String barcode;
    boolean isVerified;
    boolean isDiscount;
}
