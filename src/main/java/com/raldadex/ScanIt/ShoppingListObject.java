/*
 * Plain holder for one shopping list row, copied field by field into ShoppingListJSONObject on
 * export. created and updated start null.
 */
package com.raldadex.ScanIt;

/*
Business object for individual shopping list
 */
class ShoppingListObject {
    int id = 0;
    int sequence_number = 0;
    String name = "";
    int article_number = 0;
    int has_article = 0;
    int list_sorting = 0;
    int selected_store_id = 0;
    int frequency = 0;
    String created = null;
    String updated = null;

    public ShoppingListObject() {

    }
}
