/*
 * Plain holder for one store's entry for an article in a shopping-list item: store, article, price
 * and discount fields, all non-null at start, plus a header flag.
 */
package com.raldadex.ScanIt;

/*
Price for individual article in shopping list item
 */
class ShoppingListItemStoreObject {
    int store_id = 0;
    String store_name = "";
    int checked = 0;
    int ignore = 0;
    String article_barcode = "";
    String article_name = "";
    Double article_price = 0.00;
    int article_country_id = 204;
    int article_discount = 0;
    String article_date = "";
    String article_discount_date_validity = "";
    Boolean isHeader = false;

    public ShoppingListItemStoreObject() {

    }
}
