package com.raldadex.ScanIt;

/*
Business object for the simple article
 */
class SimpleArticleObject {
    /**
     * Every field defaults to an empty string, never null.
     */
    String barcode = "";
    String name = "";
    String date = "";

    public SimpleArticleObject() {

    }
}
