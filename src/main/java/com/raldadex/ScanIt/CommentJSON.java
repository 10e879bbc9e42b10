package com.raldadex.ScanIt;

/**
 * A user's comment on an article, as the server sends it.
 */
class CommentJSON {
    public String user;
    /**
     * Grade from 0 to 5, shown as stars.
     */
    public int grade;
    public String date;
    public String comment;
}
