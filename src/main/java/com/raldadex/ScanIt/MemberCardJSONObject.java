/*
 * Holds a card's title, holder, code, type, description, display text and frequency, with no
 * behaviour.
 */
package com.raldadex.ScanIt;

class MemberCardJSONObject {
    int MemberCardID;
    String CardTitle;
    String CardHolder;
    String CardCode;
    int CardTypeID;
    String Description;
    String ShowText;
    int Frequency;

    MemberCardJSONObject() {
    }
}
