package com.raldadex.ScanIt;

import java.util.List;

/*
JSON business object for all the shopping lists
 */
class ShoppingListJSONObject {
    String Name;
    int ArticleNumber;
    int ListSorting;
    int SelectedStoreID;
    int Frequency;
    String Created;
    String Updated;
    /**
     * Gson uses these field names as the JSON keys. Renaming a field changes the file format, and
     * files that use the old key no longer fill that field on import.
     */
    List<String> Articles;
}
