/*
 * Gson target for the last-prices reply: a list of article entries.
 */
package com.raldadex.ScanIt;

import java.util.List;

class LastPricesJSON {
    List<LastPriceJSON> articles;

    LastPricesJSON() {
    }
}
