/*
 * Plain product record made almost entirely of strings: receipt and amount text, barcode and name,
 * manufacture, import and origin values each paired with a key, brand and producer details, and
 * sensory and care attributes. bio is the only int field, and multipleProducts is a Boolean.
 */
package com.raldadex.ScanIt;

class ProductDerivativeJSON {

    public String receiptText;
    public String amountsText;
    public String barcode;
    public String name;
    public String description;
    public String manufacturedKey;
    public String manufactured;
    public String importedKey;
    public String imported;
    public int bio;

    public String instructions;
    public String other;
    public Boolean multipleProducts;

    public String brandName;
    public String alcoholContent;
    public String wineArea;
    public String origin;
    public String originalProducer;

    public String color;
    public String skinType;
    public String hairType;
    public String smell;
    public String taste;

    public String pao;
    public String originKey;

}
