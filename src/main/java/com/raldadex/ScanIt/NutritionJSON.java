/*
 * Plain record for one named value with its unit, a description and text fields, plus two header
 * flags and an int level.
 */
package com.raldadex.ScanIt;

class NutritionJSON {
    public String value;
    public String name;
    public String unit;
    public String description;
    public String semaphore;
    public String rdi;
    public Boolean isHeader;
    public Boolean isHeaderArticle;
    public int level;
}
