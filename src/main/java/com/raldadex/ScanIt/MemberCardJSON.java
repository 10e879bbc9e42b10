/*
 * Holds one member card definition's id, names, type, disabled flag and modified text, with no
 * behaviour.
 */
package com.raldadex.ScanIt;

class MemberCardJSON {
    public int memberCardID;
    public String memberCardName;
    public String memberCardKeyName;
    public int cardType;
    public int disabled;
    public String modified;

    MemberCardJSON() {
    }
}
