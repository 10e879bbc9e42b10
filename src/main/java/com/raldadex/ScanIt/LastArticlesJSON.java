/*
 * Gson target for the server reply; articles holds each returned entry.
 */
package com.raldadex.ScanIt;

import java.util.List;

class LastArticlesJSON {
    List<LastArticleJSON> articles;
}
