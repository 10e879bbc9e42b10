package com.raldadex.ScanIt;

/*
Business object for a store
 */
class StoreObject {
    int store_id;
    String store_name;
    String store_key_name;
    /**
     * Number of discounted price rows of the store, as read from the database.
     */
    String article_number;

    public StoreObject() {
        store_id = -1;

        store_name = "";
        store_key_name = "";

        article_number = "";
    }
}
