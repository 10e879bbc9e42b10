/*
 * Row model for a member card. The constructor gives every field a default (ids -1, strings empty,
 * frequency 0 and the boxed isHeader false), so none starts null and unboxing isHeader cannot
 * throw.
 */
package com.raldadex.ScanIt;

class MemberCardObject {
    int id;
    String card_code;
    String card_holder;
    String card_title;
    int member_card_id;
    int card_type_id;
    String member_card_key_name;
    String description;
    String show_text;
    int frequency;
    Boolean isHeader;

    public MemberCardObject() {
        id = -1;

        card_code = "";
        card_holder = "";
        card_title = "";

        member_card_id = -1;
        card_type_id = -1;
        member_card_key_name = "";
        description = "";
        show_text = "";

        isHeader = false;
        frequency = 0;
    }
}
