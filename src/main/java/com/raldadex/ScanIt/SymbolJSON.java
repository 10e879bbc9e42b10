package com.raldadex.ScanIt;

/**
 * One allergen or symbol row of an article. name is the image key; type is "hazard",
 * "laundry", "recycling", "other" or "usage" for symbols; value is "1" (contains) or "2" (traces)
 * for allergens.
 */
class SymbolJSON {
    public Boolean isHeaderArticle;
    public String description;
    public String value;
    public String name;
    public String type;
}
