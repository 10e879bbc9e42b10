package com.raldadex.ScanIt;

/**
 * The field names are the JSON keys that the comment export writes and import reads.
 */
class UserCommentJSONObject {
    String Barcode;
    String Comment;
    int Grade;
    String Created;
    String Updated;

    UserCommentJSONObject() {
    }
}
