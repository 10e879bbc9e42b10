package com.raldadex.ScanIt;

import java.util.List;

/*
JSON search object for the remote search result
 */
class SearchJSON {
    /**
     * Holds the flag for an inexact match and the list of matching articles.
     */
    Boolean inexact_search;
    List<SearchArticleJSON> articles;
}
