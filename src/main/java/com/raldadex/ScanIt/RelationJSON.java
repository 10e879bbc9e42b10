/*
 * Plain record linking a barcode and name to a relation type, with a relation type name, seen and
 * header flags, and a header title.
 */
package com.raldadex.ScanIt;

class RelationJSON {
    public String barcode;
    public String name;
    public Boolean hasSeen;
    public Boolean isHeader;
    public String headerTitle;
    public String relationTypeName;
    public int relationType;
}
