/*
 * One store's fields: country, names, frequency, disabled flag, id and modification time.
 */
package com.raldadex.ScanIt;

/*
JSON object for the deserialization
 */
class StoreJSON {
    public int countryID;
    public String storeName;
    public String storeKeyName;
    public int frequency;
    public int disabled;
    public int storeID;
    public String modified;
}
