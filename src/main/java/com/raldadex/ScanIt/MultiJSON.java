/*
 * Holds a list of MultiArticleJSON records, each with a barcode, a name and prices.
 */
package com.raldadex.ScanIt;

import java.util.List;

class MultiJSON {
    List<MultiArticleJSON> articles;
}
