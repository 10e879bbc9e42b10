/*
 * Declares an empty public class with no fields or methods.
 */
package com.raldadex.ScanIt;

public class Favourites {}
