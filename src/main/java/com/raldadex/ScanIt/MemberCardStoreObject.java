/*
 * Holds a store's id, names and card type. The constructor sets the ids to -1 and the strings to
 * empty.
 */
package com.raldadex.ScanIt;

class MemberCardStoreObject {
    int id;
    String name;
    String key_name;
    int card_type_id;
    String card_type_name;

    public MemberCardStoreObject() {
        id = -1;

        name = "";
        key_name = "";

        card_type_id = -1;
        card_type_name = "";
    }
}
