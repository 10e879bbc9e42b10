/*
 * Holds a user's comment and numeric grade for one barcode, with empty-string and zero defaults.
 */
package com.raldadex.ScanIt;

class ArticleUserCommentObject {
    public ArticleUserCommentObject() {}

    String barcode = "";
    String user_comment = "";
    int user_grade = 0;
    String created = null;
    String updated = null;
}
