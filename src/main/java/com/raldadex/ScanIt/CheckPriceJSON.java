/*
 * Gson model for one article response. fromJson fills the public fields by matching JSON keys to
 * field names, and toString turns the object back into JSON. Keys absent from the input leave
 * reference fields null and bio at 0, and unknown keys are ignored.
 */
package com.raldadex.ScanIt;

import com.google.gson.Gson;

import java.util.List;

//Json parse
class CheckPriceJSON {
    /**
     * These boxed Booleans stay null when their key is missing, so callers need a null check
     * before unboxing them.
     */
    public Boolean isUnknownArticle;
    public Boolean multipleProducts;
    public Boolean isForceRefresh;
    public Boolean isUserIgnored;

    public String barcode;
    public String name;
    public String imported;
    public String importedKey;
    public String manufactured;
    public String manufacturedKey;
    public String origin;
    public String originKey;
    public String brandName;
    public String description;
    public int bio;

    public List<AlertJSON> alerts;
    public List<SymbolJSON> symbols;
    public List<AdditiveChemicalJSON> ingredients;

    public String ingredientText;

    public List<NutritionJSON> nutrition;

    public CommentJSON myComment;
    public List<CommentJSON> userComments;

    public Boolean variableNutrition;

    public List<RelationJSON> relatedArticles;
    public List<SymbolJSON> allergens;

    public Boolean isVerified;

    public String instructions;

    public List<PriceJSON> prices;
    public List<PriceHistoryJSON> priceHistory;

    public String amounts;
    public String amountsText;
    public String receiptText;

    public String originalProducer;
    public String pao;

    public String skinType;
    public String hairType;

    public String alcoholContent;
    public String smell;
    public String taste;
    public String color;
    public String wineArea;

    public String other;

    public Boolean isSloveneOrigin;

    //From JSON to Java object
    public static CheckPriceJSON fromJson(String jsonString) {
        Gson gson = new Gson();
        // Malformed JSON makes Gson throw JsonSyntaxException; a new Gson instance is built on
        // each call.
        return gson.fromJson(jsonString, CheckPriceJSON.class);
    }

    //From Java object to JSON
    @Override
    public String toString() {
        Gson gson = new Gson();
        // Because toString returns JSON, logging or concatenating the object prints its full
        // content.
        return gson.toJson(this);
    }

}
