/*
 * Plain data holder for one additive or chemical. Its fields are public and read and written
 * directly, and the constructor sets the int flags to 0.
 */
package com.raldadex.ScanIt;

class AdditiveChemicalJSON 
{
	public String type;
	public String name;
	public String acronym;
	
	public int level;
	
	/**
	 * These boxed Booleans start as null, not false, because the constructor never sets them, so
	 * unboxing them before assignment throws.
	 */
	public Boolean isHeader;
	public Boolean isHeaderArticle;
	
	public int approvedEU;
	
	public int banned;
	
	public int natural;
	public int synthetic;
	public int animal;
	
	public int environment;
	public int hormone;
	
	public AdditiveChemicalJSON()
	{
		approvedEU = 0;
		
		banned = 0;
		
		natural = 0;
		synthetic = 0;
		animal = 0;
		
		environment = 0;
		hormone = 0;
	}
		
} // 'AdditiveChemicalJSON' class
