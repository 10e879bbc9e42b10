/*
 * Holds one barcode; Gson uses the field name Barcode as its JSON key.
 */
package com.raldadex.ScanIt;

class IgnoredJSONObject {
    String Barcode;
}
