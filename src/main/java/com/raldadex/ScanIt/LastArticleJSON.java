/*
 * Holds an article's barcode, its name and whether it is verified.
 */
package com.raldadex.ScanIt;

class LastArticleJSON {
    String barcode;
    boolean isVerified;
    String name;
}
