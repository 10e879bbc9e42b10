/*
 * Wraps a prebuilt SQLite file, copied from the app's assets, in an SQLiteOpenHelper. It offers
 * one method per read or write on its tables: view history and price entries, shopping lists and
 * their items, articles, user comments, prices and discounts, member cards and ignore flags.
 * createDataBase has to run before the first query so that the file exists, and a later version
 * rise replaces the file with the asset again. The query and update methods each open the helper's
 * shared connection, run one statement or one transaction, and close that connection in finally,
 * so no handle outlives a call. Some reads also get store names from a separate
 * DatabaseSystemClass helper, which they open and close around their loops. Errors are logged
 * through CommonClass.LogFunction and become -1, false, "", null, defaults or the rows read so
 * far, rather than exceptions.
 */
package com.raldadex.ScanIt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raldadex.ScanIt.CommonClass.LogLevelCustom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Because the data methods close the helper's connection before returning, a caller must not keep
 * an SQLiteDatabase obtained from this helper and use it across calls. Each call reopens the
 * connection through getReadableDatabase or getWritableDatabase.
 */
public class DatabaseUserClass extends SQLiteOpenHelper {

	/**
	 * DB_PATH and DB_NAME are joined by plain string concatenation, so CommonClass.databasePath
	 * must end with a path separator. DB_NAME is also the asset file name that copyDataBase reads,
	 * so the bundled asset and the local file share one name.
	 */
	private static String DB_PATH = CommonClass.databasePath;
	private static String DB_NAME = "user.db3";
	private final Context myContext;
	/**
	 * Set only by openDataBase and closed by close. None of the query or update methods read it,
	 * because they all go through the helper's own connection.
	 */
	private SQLiteDatabase myDataBase;

	/**
	 * history holds price entries written by AddToSentHistory, each with an uploaded value.
	 * article holds articles, and an article whose frequency is above 0 is part of the view
	 * history. prices holds per-store prices and discounts, and the two shopping tables hold lists
	 * and their items.
	 */
	private static final String TABLE_HISTORY = "history";
	private static final String TABLE_ARTICLE = "article";
	private static final String TABLE_PRICES = "prices";
	private static final String TABLE_SHOPPING_LIST = "shopping_list";
	private static final String TABLE_SHOPPING_LIST_ITEMS = "shopping_list_items";
	private static final String TABLE_MEMBER_CARDS = "member_cards";
	private static final String TABLE_USER_COMMENT = "user_comment";
	/**
	 * Column names are shared across tables. For example, frequency exists in article,
	 * shopping_list, member_cards and history, and created exists in nearly all of them, so each
	 * constant is bound to a table only by the statement that uses it.
	 */
	private static final String FIELD_ID = "id";
	private static final String FIELD_BARCODE = "barcode";
	private static final String FIELD_PRICE = "price";
	private static final String FIELD_STORE_ID = "store_id";
	private static final String FIELD_STORE_BRANCH_ID = "store_branch_id";
	private static final String FIELD_COUNTRY_ID = "country_id";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_AMOUNTS = "amounts";
	private static final String FIELD_DISCOUNT = "discount";
	private static final String FIELD_DISCOUNT_DATE_VALIDITY = "discount_date_validity";
	private static final String FIELD_FREQUENCY = "frequency";
	private static final String FIELD_UPDATED = "updated";
	private static final String FIELD_CREATED = "created";
	private static final String FIELD_VIEWED = "viewed";
	private static final String FIELD_DATE = "date";
	private static final String FIELD_UPLOADED = "uploaded";
	private static final String FIELD_UNKNOWN_STORE_NAME = "unknown_store_name";
	private static final String FIELD_UNKNOWN = "unknown";
	private static final String FIELD_LOCATION_X = "location_x";
	private static final String FIELD_LOCATION_Y = "location_y";
	private static final String FIELD_RECEIPT_RECORD = "receipt_record";
	private static final String FIELD_LIST_ID = "list_id";
	private static final String FIELD_CHECKED = "checked";
	private static final String FIELD_LIST_SORTING = "list_sorting";
	private static final String FIELD_SELECTED_STORE_ID = "selected_store_id";
	private static final String FIELD_IGNORE = "ignore";
	private static final String FIELD_DESCRIPTION = "description";
	private static final String FIELD_SHOW_TEXT = "show_text";
	private static final String FIELD_CARD_TITLE = "card_title";
	private static final String FIELD_CARD_HOLDER = "card_holder";
	private static final String FIELD_CODE = "code";
	private static final String FIELD_MEMBER_CARD_ID = "member_card_id";
	private static final String FIELD_CARD_TYPE_ID = "card_type_id";
	private static final String FIELD_USER_COMMENT = "comment";
	private static final String FIELD_USER_GRADE = "grade";
	private static final String FIELD_MANUAL = "manual";
	private static final String FIELD_NAME_CUSTOM = "name_custom";
	
    /**
     * Raising this number makes the helper call onUpgrade on the next open for writing. onUpgrade
     * then replaces the whole file with the bundled asset.
     */
    public static final int DATABASE_VERSION = 19;

    /**
     * These are the token pieces GetOfflineArticles uses to rewrite a search with spaces into a
     * MATCH expression. " +" and " -" mark required and excluded words, and a bare space between
     * words becomes " OR ". The rewrite order is traced in that method.
     */
    private static final String fullTextSQLAND = " ";
    private static final String fullTextAND = " +";
    private static final String fullTextOR = " ";
    private static final String fullTextNOT = " -";
    private static final String fullTextSQLOR = " OR ";
	
	/**
	 * Hands DB_NAME and DATABASE_VERSION to the helper with no cursor factory. No file is opened
	 * or created until the first getReadableDatabase or getWritableDatabase call.
	 */
	public DatabaseUserClass(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		this.myContext = context;
	}

	/**
	 * Creates no tables. The schema comes from the asset that createDataBase copies over the file
	 * after the helper has made it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {}

	/**
	 * If the file exists, opening it for writing lets the helper run onUpgrade on a version
	 * change. Otherwise the helper first creates its database, and then the bundled asset is
	 * copied over DB_PATH + DB_NAME. Either way the helper's connection is closed, so the next
	 * call opens the file that is there now, not one a copy replaced. A failed copy is only
	 * logged.
	 */
	public void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();
		if (dbExist) {
			this.getWritableDatabase().close();
		} else {
			// An exception from this open is not caught here. It leaves createDataBase before any
			// copy is attempted.
			this.getReadableDatabase().close();
			try {
				copyDataBase();
			} catch (Exception e) {
				CommonClass.LogFunction(LogLevelCustom.Error,
                        e.getStackTrace()[0].getMethodName(), e.getMessage());
			}
		}
	}

	/**
	 * Reports whether the file at DB_PATH + DB_NAME exists and can be opened read-only. A file
	 * that exists but fails to open is logged and counts as absent, which makes createDataBase
	 * copy the asset over it. The probe handle is closed before returning.
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try {
			String myPath = DB_PATH + DB_NAME;
			File dbfile = new File(myPath);
			if (dbfile.exists()) {
				checkDB = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READONLY);
			}
		} catch (Exception e) {
			CommonClass.LogFunction(LogLevelCustom.Error,
                    e.getStackTrace()[0].getMethodName(), e.getMessage());
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}

	/**
	 * Replaces the file at DB_PATH + DB_NAME with the asset of the same name, copied 1 KB at a
	 * time. The old file's journal and write-ahead log are removed with it, so SQLite applies
	 * neither to the copy. Every exception is caught and logged, so the declared IOException
	 * never reaches callers.
	 */
	private void copyDataBase() throws IOException {
		try {
			String outFileName = DB_PATH + DB_NAME;
			File dbfile = new File(outFileName);
			if (dbfile.exists())
				SQLiteDatabase.deleteDatabase(dbfile);
			InputStream myInput = myContext.getAssets().open(DB_NAME);
			OutputStream myOutput = new FileOutputStream(outFileName);
			// The loop ends on the first read that returns 0 or less, and -1 marks the end of the
			// asset stream. Each pass writes only the length bytes that were actually read, so a
			// short final block is not padded.
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (Exception e) {
			CommonClass.LogFunction(LogLevelCustom.Error,
                    e.getStackTrace()[0].getMethodName(), e.getMessage());
		}
	}

	/**
	 * Opens a separate read-only handle and keeps it in myDataBase, but only when the file exists.
	 * If the file is missing, myDataBase keeps its previous value. Every exception is caught and
	 * logged, so the declared SQLException is never thrown from here.
	 */
	public void openDataBase() throws SQLException {
		String myPath = DB_PATH + DB_NAME;
		try {
			File dbfile = new File(myPath);
			if (dbfile.exists()) {
				myDataBase = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READONLY);
			}
		} catch (Exception e) {
			CommonClass.LogFunction(LogLevelCustom.Error,
                    e.getStackTrace()[0].getMethodName(), e.getMessage());
		}
	}

	/**
	 * Closes the handle from openDataBase first and then the helper's own connection. myDataBase
	 * is not reset to null, so a later openDataBase simply replaces it.
	 */
	@Override
	public synchronized void close() {
		if (myDataBase != null)
			myDataBase.close();
		super.close();
	}

	/**
	 * No per-version steps run here. Any rise in version leads to copyDataBase, whatever
	 * oldVersion is. copyDataBase already catches every exception itself, so this catch never
	 * receives one from that call.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		if(newVersion > oldVersion) {
			try {
				copyDataBase();
			}catch (Exception e) {
				CommonClass.LogFunction(LogLevelCustom.Error,
	                    e.getStackTrace()[0].getMethodName(), e.getMessage());
			}
		}
	}
	
	/**
	 * Rebuilds the database file to give back free pages. SQLite refuses VACUUM while a
	 * transaction is open; that error is logged, and the connection is still closed in finally.
	 */
	public void VacuumDatabase()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL("VACUUM");
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
		finally
		{
			db.close();
		}
	}
	
	
	//HISTORY START
	
	public int DeleteHistory(String barcode) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_FREQUENCY, 0);
			return db.update(TABLE_ARTICLE, values, FIELD_BARCODE + " = ?", new String[] { String.valueOf(barcode) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Sets frequency to 0 on every article, which empties the list GetAllHistory returns while
	 * keeping the articles, their names and their prices. Returns the number of rows changed, or
	 * -1.
	 */
	public int DeleteAllHistory() {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_FREQUENCY, 0);
			return db.update(TABLE_ARTICLE, values, null, null);
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Lists the articles whose frequency is above 0, with the viewed timestamp in date. sort
	 * chooses the order: 0 by name with locale collation, 1 oldest viewed first, 2 newest viewed
	 * first, 3 most frequent first. Any other value adds no ORDER BY and leaves SQLite's order.
	 */
	public ArrayList<SimpleArticleObject> GetAllHistory(int sort)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		SimpleArticleObject item;
	    ArrayList<SimpleArticleObject> arrayListFound = new ArrayList<SimpleArticleObject>();
	    try{
		    // COLLATE LOCALIZED compares with the locale set on this connection, so setLocale has
		    // to run before the query is executed. The same applies in every method below that
		    // sorts by name.
		    db_Read.setLocale(CommonClass.getSloveneLocale());
		    String query = " SELECT " + FIELD_BARCODE + ", " + FIELD_NAME + ", " + FIELD_VIEWED;
		    query += " FROM " + TABLE_ARTICLE;
		    query += " WHERE " + FIELD_FREQUENCY + " > 0 ";
		    if (sort==0)
			{
			    query += " ORDER BY " + FIELD_NAME + " COLLATE LOCALIZED ";
			}
		    else if (sort==1)
			{
			    query += " ORDER BY " + FIELD_VIEWED + " ASC ";
			}
		    else if (sort==2)
			{
			    query += " ORDER BY " + FIELD_VIEWED + " DESC ";
			}
		    else if (sort==3)
			{
			    query += " ORDER BY " + FIELD_FREQUENCY + " DESC ";
			}
		    
		    Cursor cursor = db_Read.rawQuery(query, null);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            do {
		            	item = new SimpleArticleObject();
		                
		            	item.name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
		            	item.barcode = cursor.getString(cursor.getColumnIndex(FIELD_BARCODE));
		            	item.date = cursor.getString(cursor.getColumnIndex(FIELD_VIEWED));

		                arrayListFound.add(item);
		            }while (cursor.moveToNext());
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    // The result is never null. An empty table gives an empty list, and an exception in the
	    // middle of the loop returns the rows read up to that point.
	    return arrayListFound;
	}
	
	/**
	 * Deletes one row of the history table by its id, bound as a parameter. The article's view
	 * history is not touched. Returns the rows deleted, or -1 on error.
	 */
	public int DeleteSentHistory(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			return db.delete(TABLE_HISTORY, FIELD_ID + " = ?", new String[] { String.valueOf(id) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Empties the history table and returns how many rows were removed. The view history kept in
	 * article's frequency column is not affected.
	 */
	public int DeleteAllSentHistory() {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			return db.delete(TABLE_HISTORY, null, null);
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Sets the uploaded value on one history row. An id of 0 or less returns -1 without running
	 * any update, which is the same value a failure returns. A valid id that matches nothing
	 * returns 0.
	 */
	public int UpdateSentHistory(int id, String uploaded) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			if (id > 0)
			{
				ContentValues values = new ContentValues();
				values.put(FIELD_UPLOADED, uploaded);
				return db.update(TABLE_HISTORY, values, FIELD_ID + " = ?", new String[] { String.valueOf(id) });
			}
			else
			{
				return -1;
			}
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Inserts one history row. The name, price, store, discount, receipt and location values are
	 * stored as given, frequency always starts at 0, and uploaded takes the caller's value.
	 */
	public int AddToSentHistory(String barcode, String price, String store_id, String store_branch_id, String country_id, 
			String discount, String discount_date_validity, String unknown_store_name, String receipt_record, String name, 
			String location_x, String location_y, String manual, String date, String uploaded)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_NAME, name);
			values.put(FIELD_BARCODE, barcode);
			values.put(FIELD_PRICE, price);
			values.put(FIELD_STORE_ID, store_id);
			values.put(FIELD_COUNTRY_ID, country_id);
			values.put(FIELD_UNKNOWN_STORE_NAME, unknown_store_name);
			values.put(FIELD_DISCOUNT, discount);
			values.put(FIELD_DISCOUNT_DATE_VALIDITY, discount_date_validity);
			values.put(FIELD_RECEIPT_RECORD, receipt_record);
			values.put(FIELD_LOCATION_X, location_x);
			values.put(FIELD_LOCATION_Y, location_y);
			values.put(FIELD_UPLOADED, uploaded);
			values.put(FIELD_MANUAL, manual);
			values.put(FIELD_FREQUENCY, 0);
			
			// A null or empty date stores the current time in CommonClass's SQL format. Any other
			// string is stored unchanged, so its format is the caller's responsibility.
			if (date != null && date.length() > 0) {
				values.put(FIELD_CREATED, date);
			} else {
				values.put(FIELD_CREATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
			}
				
		    // insert reports a failed row by returning -1 rather than throwing, and that result is
		    // not read. A return of 1 therefore means only that no exception occurred. The other
		    // insert methods below follow the same rule.
		    db.insert(TABLE_HISTORY, null, values);
		    return 1;
		    
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally {
			db.close();
		}
	}
	
	/**
	 * Returns one ArticleObject per history row, with the article name and a resolved store name.
	 * sort 0 orders by article name, 1 puts the newest created first, and 2 puts the highest price
	 * first. Other values keep SQLite's order.
	 */
	public ArrayList<ArticleObject> GetAllSentHistory(int sort)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		ArticleObject item;
	    ArrayList<ArticleObject> arrayListFound = new ArrayList<ArticleObject>();
	    try{
		    db_Read.setLocale(CommonClass.getSloveneLocale());
		    // The inner query narrows article to the barcodes that occur in history. The outer
		    // LEFT JOIN then yields one result row per history row, with a null name when the
		    // barcode has no article row.
		    String query = " SELECT " + FIELD_BARCODE + ", " + FIELD_NAME + " FROM " + TABLE_ARTICLE;
		    query += " WHERE " + FIELD_BARCODE + " IN ";
		    query += " (";
		    query += " SELECT " + FIELD_BARCODE + " FROM " + TABLE_HISTORY;
		    query += " )";
		    String stringToExecute = "SELECT " + TABLE_HISTORY + "." + FIELD_ID + ", " + TABLE_ARTICLE + "." + FIELD_NAME + ", " + TABLE_HISTORY + "." + FIELD_BARCODE + ", " +
		 			TABLE_HISTORY + "." + FIELD_CREATED + ", " + TABLE_HISTORY + "." + FIELD_FREQUENCY + ", " + TABLE_HISTORY + "." + FIELD_PRICE + ", " + TABLE_HISTORY + "." + FIELD_STORE_ID +
		 			", " + TABLE_HISTORY + "." + FIELD_UNKNOWN_STORE_NAME + ", " + TABLE_HISTORY + "." + FIELD_COUNTRY_ID + ", " + TABLE_HISTORY + "." + FIELD_DISCOUNT;
		    stringToExecute += " FROM " + TABLE_HISTORY + " ";
		    stringToExecute += " LEFT JOIN (" + query + ") " + TABLE_ARTICLE;
		    stringToExecute += " ON " + TABLE_ARTICLE + "." + FIELD_BARCODE + " = " + TABLE_HISTORY + "." + FIELD_BARCODE + " ";
		    
		    if (sort==0)
			{
			    stringToExecute += " ORDER BY " + TABLE_ARTICLE + "." + FIELD_NAME + " COLLATE LOCALIZED ";
			}
		    else if (sort==1)
			{
			    stringToExecute += " ORDER BY " + TABLE_HISTORY + "." + FIELD_CREATED + " DESC ";
			}
		    else if (sort==2)
			{
			    stringToExecute += " ORDER BY " + TABLE_HISTORY + "." + FIELD_PRICE + " DESC ";
			}
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    // Store names come from a separate DatabaseSystemClass helper. Its map is read and the
		    // helper is closed before the cursor rows are walked, so only one system connection is
		    // open at a time.
		    DatabaseSystemClass dbSystemHelper = new DatabaseSystemClass(myContext);
		    HashMap<Integer, String> arrayAllStores = dbSystemHelper.GetAllStores(true, false);
		    dbSystemHelper.close();
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            do {
		            	item = new ArticleObject();
		                
		            	// Column 0 is history.id. It is read by position and parsed as an integer.
		            	item.id = Integer.parseInt(cursor.getString(0));
		            	
		            	item.name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
		            	item.barcode = cursor.getString(cursor.getColumnIndex(FIELD_BARCODE));
		            	item.date = cursor.getString(cursor.getColumnIndex(FIELD_CREATED));
		            	item.price = cursor.getString(cursor.getColumnIndex(FIELD_PRICE));
		            	item.discount = cursor.getInt(cursor.getColumnIndex(FIELD_DISCOUNT));
		            	item.store_id = cursor.getString(cursor.getColumnIndex(FIELD_STORE_ID));
		            	item.store_name = cursor.getString(cursor.getColumnIndex(FIELD_UNKNOWN_STORE_NAME));
		            	item.country_id = cursor.getString(cursor.getColumnIndex(FIELD_COUNTRY_ID));
		            	
		            	// A positive numeric store_id replaces the stored unknown store name with
		            	// the name from the store map, which is null if the map lacks that id; for
		            	// example, "12" looks up key 12. An empty, null or 0 store_id keeps
		            	// unknown_store_name. A non-numeric store_id throws, which ends the loop
		            	// and returns the rows read so far.
		            	if (item.store_id != null && item.store_id.length() > 0 && Integer.valueOf(item.store_id) > 0)
						{
		            		item.store_name = arrayAllStores.get(Integer.valueOf(item.store_id));
						}

		                arrayListFound.add(item);
		            }while (cursor.moveToNext());
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return arrayListFound;
	}
	
	/**
	 * Returns every history row whose uploaded value equals 0, in SQLite's order, with all fields
	 * read as strings. Rows with uploaded NULL do not satisfy = 0 and are left out along with the
	 * uploaded ones.
	 */
	public ArrayList<HistoryObject> GetAllUnsentHistory()
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		HistoryObject item;
	    ArrayList<HistoryObject> arrayListFound = new ArrayList<HistoryObject>();
	    try{
		    db_Read.setLocale(CommonClass.getSloveneLocale());
		    String stringToExecute = "SELECT " + FIELD_ID + ", " + FIELD_BARCODE + ", " + FIELD_NAME + ", " +
		 			FIELD_CREATED + ", " + FIELD_PRICE + ", " + FIELD_DISCOUNT + ", " + FIELD_DISCOUNT_DATE_VALIDITY +
		 			", " + FIELD_STORE_ID + ", " + FIELD_UNKNOWN_STORE_NAME + ", " + FIELD_COUNTRY_ID + ", " + 
		 			FIELD_RECEIPT_RECORD + ", " + FIELD_LOCATION_X + ", " + FIELD_LOCATION_Y + ", " + FIELD_MANUAL;
		    stringToExecute += " FROM " + TABLE_HISTORY;
		    stringToExecute += " WHERE " + FIELD_UPLOADED + " = 0 ";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            do {
		            	item = new HistoryObject();
		                
		            	item.id = Integer.parseInt(cursor.getString(0));
		            	item.barcode = cursor.getString(cursor.getColumnIndex(FIELD_BARCODE));
		            	item.name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
		            	item.date = cursor.getString(cursor.getColumnIndex(FIELD_CREATED));
		            	item.price = cursor.getString(cursor.getColumnIndex(FIELD_PRICE));
		            	item.discount = cursor.getString(cursor.getColumnIndex(FIELD_DISCOUNT));
		            	item.discount_date_validity = cursor.getString(cursor.getColumnIndex(FIELD_DISCOUNT_DATE_VALIDITY));
		            	item.store_id = cursor.getString(cursor.getColumnIndex(FIELD_STORE_ID));
		            	item.store_name = cursor.getString(cursor.getColumnIndex(FIELD_UNKNOWN_STORE_NAME));
		            	item.country_id = cursor.getString(cursor.getColumnIndex(FIELD_COUNTRY_ID));
		            	item.receipt_record = cursor.getString(cursor.getColumnIndex(FIELD_RECEIPT_RECORD));
		            	item.location_x = cursor.getString(cursor.getColumnIndex(FIELD_LOCATION_X));            	
		            	item.location_y = cursor.getString(cursor.getColumnIndex(FIELD_LOCATION_Y));
		            	item.manual = cursor.getString(cursor.getColumnIndex(FIELD_MANUAL));
		            	
		            	arrayListFound.add(item);
		            }while (cursor.moveToNext());
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return arrayListFound;
	}
	
	//HISTORY END
	
	//SHARED LIST START
	
	public Boolean IsShoppingListNameExists(String name)
	{
		Boolean exists = false;
		SQLiteDatabase db_Read = this.getReadableDatabase();
		try{
			Cursor cursor = db_Read.query(TABLE_SHOPPING_LIST, new String[] {FIELD_NAME}, FIELD_NAME + " = ?", 
				new String[] { name }, null, null, null);
		    
			if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            exists = true;
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return exists;
	}
	
	/**
	 * Returns the id of the first list with that name, or -1 when none matches or an error occurs.
	 * If several lists share the name, SQLite decides which row comes first.
	 */
	public int IsShoppingListNameExistsID(String name)
	{
		int item_id = -1;
		SQLiteDatabase db_Read = this.getReadableDatabase();
		try{
			Cursor cursor = db_Read.query(TABLE_SHOPPING_LIST, new String[] {FIELD_ID}, FIELD_NAME + " = ?", 
				new String[] { name }, null, null, null);
		    
			if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		    		item_id = (cursor.getString(0) != null ? Integer.parseInt(cursor.getString(0)) : item_id);
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return item_id;
	}
	
	/**
	 * With updateOnlySorting true, only list_sorting is written and selected_store_id is ignored;
	 * with false, both are written. Returns the rows changed, or -1.
	 */
	public int UpdateShoppingListSorting(int id, int list_sorting, int selected_store_id, Boolean updateOnlySorting) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_LIST_SORTING, list_sorting);
			if (!updateOnlySorting)
			{
				values.put(FIELD_SELECTED_STORE_ID, selected_store_id);
			}
			return db.update(TABLE_SHOPPING_LIST, values, FIELD_ID + " = ?", 
		    		new String[] { String.valueOf(id) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Falls back to 1, the value AddShoppingList stores, when the list is missing, its value is
	 * null or reading fails. A non-numeric stored value throws inside the try and also yields 1.
	 */
	public int GetShoppingListSorting(int id)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		int list_sorting = 1;
		try{
			Cursor cursor = db_Read.query(TABLE_SHOPPING_LIST, new String[] {FIELD_LIST_SORTING}, FIELD_ID + " = ?", 
				new String[] { String.valueOf(id) }, null, null, null);
		    
			if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		    		list_sorting = (cursor.getString(0) != null ? Integer.parseInt(cursor.getString(0)) : list_sorting);
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return list_sorting;
	}
	
	/**
	 * Returns 0 when the list is missing, the value is null or the read fails. 0 is also the value
	 * AddShoppingList stores before any store has been chosen.
	 */
	public int GetShoppingListSelectedStore(int id)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		int selected_store_id = 0;
		try{
			Cursor cursor = db_Read.query(TABLE_SHOPPING_LIST, new String[] {FIELD_SELECTED_STORE_ID}, FIELD_ID + " = ?", 
				new String[] { String.valueOf(id) }, null, null, null);
		    
			if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		    		selected_store_id = (cursor.getString(0) != null ? Integer.parseInt(cursor.getString(0)) : selected_store_id);
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return selected_store_id;
	}
	
	/**
	 * With filter_store 0, every item row of the list is counted. Any other value counts the
	 * joined item and price rows for that store, so items with no price there count 0, and an item
	 * with two price rows in that store counts 2.
	 */
	public int ShoppingListItemCount(int list_id, int filter_store)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		int count = 0;
		try{
		    
		    String stringToExecute = "SELECT count(id) FROM " + TABLE_SHOPPING_LIST_ITEMS + " WHERE " + FIELD_LIST_ID + " = '" + String.valueOf(list_id) + "'";
		    if (filter_store != 0) {
		    	stringToExecute = "SELECT count(" + TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_ID + ")  FROM " + TABLE_SHOPPING_LIST_ITEMS + " ";
		    	stringToExecute += " LEFT JOIN " + TABLE_PRICES + " ON " + TABLE_PRICES + "." + FIELD_BARCODE + " = " + 
		 				TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_BARCODE;
		    	stringToExecute += " WHERE " + TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_LIST_ID + " = '" + String.valueOf(list_id) + "'";
		    	stringToExecute += " AND " + TABLE_PRICES + "." + FIELD_STORE_ID + " = " + String.valueOf(filter_store);
		    }
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            count = (cursor.getString(0) != null ? Integer.parseInt(cursor.getString(0)) : count);
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return count;
	}
	
	public int GetShoppingListFrequency(int list_id)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		int frequency = 0;
		try{
		    
		    String stringToExecute = "SELECT " + FIELD_FREQUENCY + " FROM " + TABLE_SHOPPING_LIST + " WHERE " + FIELD_ID + " = '" + String.valueOf(list_id) + "'";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            // getString serves only as the null check; the value itself is read with
		            // getInt. The same pattern appears in the other frequency and count readers.
		            frequency = (cursor.getString(0) != null ? cursor.getInt(0) : frequency);
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return frequency;
	}
	
	/**
	 * Stores frequency as given, replacing the old value rather than adding to it.
	 * GetAllShoppingLists with sort 2 orders lists by this value.
	 */
	public int UpdateShoppingListFrequency(int id, int frequency) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.setLocale(CommonClass.getSloveneLocale());
			ContentValues values = new ContentValues();
			values.put(FIELD_FREQUENCY, frequency);
			return db.update(TABLE_SHOPPING_LIST, values, FIELD_ID + " = ?", 
		    		new String[] { String.valueOf(id) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	public Double ShoppingListItemSum(int list_id, int filter_store, int sort, String barcodes)
	{
		// Sums one price per barcode on the list, for the store filter_store. barcodes must not be
		// null. An empty string adds no barcode filter; any other value is a list of barcodes
		// joined by commas, as GetAllListsBarcodesCommaDelimited returns, each bound as a
		// parameter of IN ( ). Returns 0.0 when nothing matches or on error.
		SQLiteDatabase db_Read = this.getReadableDatabase();
		Double sum = 0.0;
		try{
		    
		    String stringToExecute = "";
		    
		    stringToExecute += "SELECT " + TABLE_PRICES + "." + FIELD_PRICE + ", " + 
		    		TABLE_PRICES + "." + FIELD_BARCODE + " FROM " + TABLE_PRICES + " ";
		    stringToExecute += " LEFT JOIN " + TABLE_SHOPPING_LIST_ITEMS + " ON " + TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_BARCODE + " = " + 
	 				TABLE_PRICES + "." + FIELD_BARCODE;
		    // The LEFT JOIN behaves as an inner join, because this WHERE needs a list item row.
		    // Prices of barcodes that are not on the list never reach the sum.
		    stringToExecute += " WHERE " + TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_LIST_ID + " = '" + String.valueOf(list_id) + "'";
		    stringToExecute += " AND " + TABLE_PRICES + "." + FIELD_STORE_ID + " = " + String.valueOf(filter_store);
		    
		    if (barcodes.length() > 0)
			{
			    // Each run of non-comma characters becomes one placeholder, and split(",") below
			    // supplies the values in the same order. For example, "111,222" becomes IN (?,?)
			    // with arguments "111" and "222", so the placeholders and arguments always match
			    // in count.
			    stringToExecute += " AND " + TABLE_PRICES + "." + FIELD_BARCODE + " IN (" + barcodes.replaceAll("[^,]+", "?") + ")";
			}
		    
			// Sorting by barcode and then price places all rows for one barcode together, with the
			// lowest price by the column's sort order first. The loop below relies on that order.
			stringToExecute += " ORDER BY " + TABLE_PRICES + "." + FIELD_BARCODE + ", " +  TABLE_PRICES + "." + FIELD_PRICE;
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, barcodes.length() > 0 ? barcodes.split(",") : null);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            String barcode_unique = "";
		    		do {
		    			// Rows with a null price are skipped without changing barcode_unique. A
		    			// price that is not a number throws, and the partial sum reached so far is
		    			// returned.
		    			if (cursor.getString(0) != null)
	    				{
	    					String barcode = cursor.getString(1);
	    					// Only the first row of each barcode group adds to the sum, so
	    					// duplicate list entries and further prices of the same store are
	    					// skipped. For example, rows (111, 1.20), (111, 1.50), (222, 2.00)
	    					// give 1.20 + 2.00 = 3.20.
	    					if (barcode.equals(barcode_unique) == false)
							{
	    						sum += Double.parseDouble(cursor.getString(0));
	    						barcode_unique = barcode;
							}
	    				}
		            }while (cursor.moveToNext());
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return sum;
	}
	
	/**
	 * A new list starts with list_sorting 1, no selected store (0), frequency 0 and the current
	 * time as created. The new id is not returned; IsShoppingListNameExistsID can find it by name.
	 */
	public int AddShoppingList(String name)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_NAME, name);
			values.put(FIELD_LIST_SORTING, 1);
			values.put(FIELD_SELECTED_STORE_ID, 0);
			values.put(FIELD_FREQUENCY, 0);
			values.put(FIELD_CREATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));

			db.insert(TABLE_SHOPPING_LIST, null, values);
			return 1;
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally {
			db.close();
		}
	}
	
	/**
	 * Inserts the list with the fixed id 1 and the default name from the string resources. If a
	 * row with id 1 already exists, the insert fails without an exception and the method still
	 * returns 1.
	 */
	public int AddTempShoppingList()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_ID, 1);
			values.put(FIELD_NAME, myContext.getString(R.string.ShoppingListDefaultName));
			values.put(FIELD_LIST_SORTING, 1);
			values.put(FIELD_SELECTED_STORE_ID, 0);
			values.put(FIELD_FREQUENCY, 0);
			values.put(FIELD_CREATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));

			db.insert(TABLE_SHOPPING_LIST, null, values);
			return 1;
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally {
			db.close();
		}
	}
	
	/**
	 * Returns 1 whether or not a list had that id. Only an exception produces -1.
	 */
	public int UpdateShoppingList(int id, String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_NAME, name);
			db.update(TABLE_SHOPPING_LIST, values, FIELD_ID + " = ?", 
		    		new String[] { String.valueOf(id) });
			return 1;
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Deletes the list row and then every item with that list_id. Returns 1 whenever both
	 * statements run, even if no list had the id. If the item delete throws, the result is the row
	 * count from the list delete; if the list delete throws, it is -1.
	 */
	public int DeleteShoppingList(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		int val = -1;
		try {
			val = db.delete(TABLE_SHOPPING_LIST, FIELD_ID + " = ?", new String[] { String.valueOf(id) });
			db.delete(TABLE_SHOPPING_LIST_ITEMS, FIELD_LIST_ID + " = ?",
					new String[] { String.valueOf(id) });
			return 1;
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return val;
		}
		finally
		{
			db.close();
		}
	}
	
	public int DeleteAllShoppingLists(@SuppressWarnings("unused") Boolean removeExisting) {
		SQLiteDatabase db = this.getWritableDatabase();
		int val = -1;
		try {

			// Lists with an id above 0 are deleted, and then every item row of any list. The
			// result is the item row count from the second delete. If that delete throws, the
			// result is the list count; if the first throws, it is -1.
			val = db.delete(TABLE_SHOPPING_LIST, FIELD_ID + " > 0", null);
			val = db.delete(TABLE_SHOPPING_LIST_ITEMS, null, null);
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
		finally
		{
			db.close();
		}
		return val;
	}
	
	/**
	 * Counts all item rows of the list, including duplicates and items without a barcode. This is
	 * the same number ShoppingListItemCount gives with filter_store 0. Returns 0 when there are
	 * none or on error.
	 */
	public int GetShoppingListArticleCount(int list_id)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		int count = 0;
		try{
			
			String stringToExecute = "SELECT COUNT(" + FIELD_ID + ") FROM " + TABLE_SHOPPING_LIST_ITEMS; 
			stringToExecute += " WHERE " + FIELD_LIST_ID + " = '" + String.valueOf(list_id) + "'";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            count = (cursor.getString(0) != null ? cursor.getInt(0) : count);
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return count;
	}
	
	/**
	 * Returns the list's updated value as stored, or "" when the list is missing, the value is
	 * null or the read fails.
	 */
	public String GetShoppingListLastUpdate(int list_id)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		String lastUpdate = "";
		try{
			
			String stringToExecute = "SELECT " + FIELD_UPDATED + " FROM " + TABLE_SHOPPING_LIST;
			stringToExecute += " WHERE " + FIELD_ID + " = '" + String.valueOf(list_id) + "'";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		    		lastUpdate = (cursor.getString(0) != null ? cursor.getString(0) : lastUpdate);
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return lastUpdate;
	}
	
	/**
	 * With removeExisting true, a fixed constant timestamp is written in place of the current
	 * time, so GetShoppingListLastUpdate then returns that constant. Returns the rows changed, or
	 * -1.
	 */
	public int UpdateShoppingListDate(int id, Boolean removeExisting) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			
			if (removeExisting)
			{
				values.put(FIELD_UPDATED, "1970-01-01 00:00:00");
			}
			else
			{
				values.put(FIELD_UPDATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
			}
			
		    return db.update(TABLE_SHOPPING_LIST, values, FIELD_ID + " = ?", 
		    		new String[] { String.valueOf(id) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * check_barcode must not be null. An empty string skips the per-list barcode count and sets
	 * has_article to 0 on every list. sort 0 orders by name with locale collation, 1 puts the
	 * newest created first, and 2 puts the most frequent first. Other values keep SQLite's order.
	 */
	public ArrayList<ShoppingListObject> GetAllShoppingLists(int sort, String check_barcode, Boolean onlyNonExisting)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		ShoppingListObject item;
	    ArrayList<ShoppingListObject> arrayListFound = new ArrayList<ShoppingListObject>();
	    try{
		    db_Read.setLocale(CommonClass.getSloveneLocale());
		    String stringToExecute = "SELECT " + TABLE_SHOPPING_LIST + "." + FIELD_ID + ", " + TABLE_SHOPPING_LIST + "." + FIELD_NAME + ", " +
		 			TABLE_SHOPPING_LIST + "." + FIELD_LIST_SORTING + ", " + TABLE_SHOPPING_LIST + "." + FIELD_SELECTED_STORE_ID + ", " +
		 			TABLE_SHOPPING_LIST + "." + FIELD_FREQUENCY + ", " +
		 			TABLE_SHOPPING_LIST + "." + FIELD_UPDATED + ", " + TABLE_SHOPPING_LIST + "." + FIELD_CREATED;
		    // article_count is a correlated subquery that counts item rows for each list,
		    // including duplicate barcodes and items without one.
		    stringToExecute += ", (SELECT COUNT(" + FIELD_ID + ") FROM " + TABLE_SHOPPING_LIST_ITEMS + " WHERE " + FIELD_LIST_ID + " = " + TABLE_SHOPPING_LIST + "." + FIELD_ID + ") AS article_count";
		    
		    if (check_barcode.length() > 0)
			{
			    // This ? is the only parameter in the statement, so the argument array below has
			    // one element exactly when this subquery has been added, and is null otherwise.
			    stringToExecute += ", (SELECT COUNT(" + FIELD_ID + ") FROM " + TABLE_SHOPPING_LIST_ITEMS + " WHERE " + FIELD_LIST_ID + 
			    		" = " + TABLE_SHOPPING_LIST + "." + FIELD_ID + " AND " + FIELD_BARCODE + " = ?) AS article_exists";
			}
		    
		    stringToExecute += " FROM " + TABLE_SHOPPING_LIST + " ";
		    
		    if (sort==0)
			{
			    stringToExecute += " ORDER BY " + TABLE_SHOPPING_LIST + "." + FIELD_NAME + " COLLATE LOCALIZED ";
			}
		    else if (sort==1)
			{
			    stringToExecute += " ORDER BY " + TABLE_SHOPPING_LIST + "." + FIELD_CREATED + " DESC ";
			}
		    else if (sort==2)
			{
			    stringToExecute += " ORDER BY " + TABLE_SHOPPING_LIST + "." + FIELD_FREQUENCY + " DESC ";
			}
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute,
		    		check_barcode.length() > 0 ? new String[] { check_barcode } : null);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            do {
		            	item = new ShoppingListObject();
		                
		            	item.id = Integer.parseInt(cursor.getString(0));
		            	
		            	item.name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
		            	item.list_sorting = cursor.getInt(cursor.getColumnIndex(FIELD_LIST_SORTING));
		            	item.selected_store_id = cursor.getInt(cursor.getColumnIndex(FIELD_SELECTED_STORE_ID));
		            	item.frequency = cursor.getInt(cursor.getColumnIndex(FIELD_FREQUENCY));
		            	
		            	item.created = cursor.getString(cursor.getColumnIndex(FIELD_CREATED));
		            	item.updated = cursor.getString(cursor.getColumnIndex(FIELD_UPDATED));
		            	item.article_number = cursor.getInt(cursor.getColumnIndex("article_count"));
		            	if (check_barcode.length() > 0)
						{
		            		item.has_article = cursor.getInt(cursor.getColumnIndex("article_exists"));
						}
		            	else
		            	{
		            		item.has_article = 0;
		            	}
		            	
		            	// has_article is the count of matching item rows. With onlyNonExisting, a
		            	// list is dropped when it holds the barcode at least once.
		            	if (item.has_article == 0 || !onlyNonExisting)
						{
		            		arrayListFound.add(item);
						}
		            }while (cursor.moveToNext());
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return arrayListFound;
	}

	/**
	 * A list_id of 0 searches the items of every list. Any other value limits the search to that
	 * list.
	 */
	public Boolean IsBarcodeInShoppingListExists(String barcode, int list_id)
	{
		Boolean exists = false;
		SQLiteDatabase db_Read = this.getReadableDatabase();
		try{
		    
			String stringToExecute = "SELECT " + FIELD_BARCODE + " FROM " + TABLE_SHOPPING_LIST_ITEMS;
			stringToExecute += " WHERE " + FIELD_BARCODE + " = ? ";
			if (list_id != 0)
			{
				stringToExecute += " AND " + FIELD_LIST_ID + " = '" + String.valueOf(list_id) + "' ";
			}
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, new String[] { String.valueOf(barcode) });
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            exists = true;
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return exists;
	}
	
	/**
	 * Adds an unchecked item with the current time as created. It does not check for duplicates,
	 * so the same barcode can appear on a list more than once; IsBarcodeInShoppingListExists
	 * reports whether it is already there.
	 */
	public int AddToList(int list_id, String barcode)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_LIST_ID, list_id);
			values.put(FIELD_BARCODE, barcode);
			values.put(FIELD_CHECKED, 0);
			values.put(FIELD_CREATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));

			db.insert(TABLE_SHOPPING_LIST_ITEMS, null, values);
			return 1;
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally {
			db.close();
		}
	}
	
	/**
	 * Moves one item row, by its id, to list_id. With keep_item_status false the item is also
	 * unchecked; with true, checked stays as it was.
	 */
	public int MoveToOtherList(long id, int list_id, boolean keep_item_status)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_LIST_ID, list_id);
			if (!keep_item_status)
			{
				values.put(FIELD_CHECKED, 0);
			}
			return db.update(TABLE_SHOPPING_LIST_ITEMS, values, FIELD_ID + " = ?", 
		    		new String[] { String.valueOf(id) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally {
			db.close();
		}
	}
	
	/**
	 * Inserts a new item row for barcode in list_id without reading the source row. With
	 * keep_item_status true, checked is left out of the insert and takes the column's default.
	 */
	public int CopyToOtherList(String barcode, int list_id, boolean keep_item_status)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_BARCODE, barcode);
			values.put(FIELD_LIST_ID, list_id);
			if (!keep_item_status)
			{
				values.put(FIELD_CHECKED, 0);
			}
			values.put(FIELD_CREATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));

			db.insert(TABLE_SHOPPING_LIST_ITEMS, null, values);
			return 1;
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally {
			db.close();
		}
	}

	/**
	 * Deletes one item row by its id. The overload below deletes by barcode within a list instead.
	 */
	public int DeleteListItem(long id) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			return db.delete(TABLE_SHOPPING_LIST_ITEMS, FIELD_ID + " = ?", 
		    		new String[] { String.valueOf(id) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * Removes every row of that barcode in that list, so duplicate entries go together. Returns
	 * the count removed.
	 */
	public int DeleteListItem(String barcode, int list_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			return db.delete(TABLE_SHOPPING_LIST_ITEMS, FIELD_BARCODE + " = ? AND " + 
		    		FIELD_LIST_ID + " = ?", new String[] { barcode, String.valueOf(list_id) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Empties one list but keeps the list row, so its name, sorting and frequency stay.
	 */
	public int DeleteAllListItem(int list_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			return db.delete(TABLE_SHOPPING_LIST_ITEMS, FIELD_LIST_ID + " = ?",
					new String[] { String.valueOf(list_id) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Only rows whose checked value equals 1 are deleted. Rows holding any other value stay.
	 */
	public int DeleteAllCheckedListItem(int list_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			return db.delete(TABLE_SHOPPING_LIST_ITEMS, "(" + FIELD_LIST_ID + " = ? AND " + FIELD_CHECKED + " = ?)",
					new String[] { String.valueOf(list_id), String.valueOf(1) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * checked is stored as given. Elsewhere this class treats 1 as checked
	 * (DeleteAllCheckedListItem) and 0 as unchecked (UnCheckAllListItem).
	 */
	public int CheckOutListItem(long id, int checked) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_CHECKED, checked);
			return db.update(TABLE_SHOPPING_LIST_ITEMS, values, FIELD_ID + " = ?", 
		    		new String[] { String.valueOf(id) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Applies to every row of that barcode in that list, so duplicates change together. Returns
	 * the rows changed.
	 */
	public int CheckOutListItem(String barcode, int list_id, int checked) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_CHECKED, checked);
			return db.update(TABLE_SHOPPING_LIST_ITEMS, values, FIELD_BARCODE + " = ? AND " +
					FIELD_LIST_ID + " = ?", 
		    		new String[] { barcode, String.valueOf(list_id) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Writes 0 to every item of the list, checked or not, and returns the number of rows touched.
	 */
	public int UnCheckAllListItem(int list_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_CHECKED, 0);
			return db.update(TABLE_SHOPPING_LIST_ITEMS, values, FIELD_LIST_ID + " = ?", 
		    		new String[] { String.valueOf(list_id) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Builds the comma list that ShoppingListItemSum binds as IN parameters. Null barcodes are
	 * skipped, and the barcode > 0 test leaves out rows that do not compare above 0 in SQLite.
	 * Duplicates are kept. No rows gives "".
	 */
	public String GetAllListsBarcodesCommaDelimited(int list_id)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		StringBuilder builder = new StringBuilder();
		String barcodes = "";
		try{
			String stringToExecute = "SELECT " + FIELD_BARCODE + " FROM " + TABLE_SHOPPING_LIST_ITEMS; 
			stringToExecute += " WHERE " + FIELD_LIST_ID + " = '" + String.valueOf(list_id) + "'";
			stringToExecute += " AND " + FIELD_BARCODE + " > 0";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            do {
		            	if (cursor.getString(0) != null)
						{
		            		builder.append(cursor.getString(0) + ",");
						}
		            }while (cursor.moveToNext());
		        }
		    }
		    cursor.close();
		    // The trimmed copy only decides whether anything was appended. The cut then works on
		    // the untrimmed builder, so exactly the final comma is removed; for example, "a,b,"
		    // becomes "a,b".
		    barcodes = builder.toString().trim();
		    if (barcodes.length() > 0)
			{
		    	barcodes = builder.toString().substring(0, builder.length() - 1);
			}
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    
	    return barcodes;
	}
	
	/**
	 * Joins the names of the lists that hold the barcode with ", ". GROUP BY merges lists with
	 * equal names into one entry. An item whose list row is missing gives a null name, which is
	 * skipped.
	 */
	public String GetAllListsForBarcodeCommaDelimited(String barcode)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		StringBuilder builder = new StringBuilder();
		String lists = "";
		try{
			String stringToExecute = "SELECT " + TABLE_SHOPPING_LIST + "." + FIELD_NAME + " FROM " + TABLE_SHOPPING_LIST_ITEMS; 
			stringToExecute += " LEFT JOIN " + TABLE_SHOPPING_LIST + " ON " + 
					TABLE_SHOPPING_LIST + "." + FIELD_ID + " = " + 
					TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_LIST_ID;
			stringToExecute += " WHERE " + TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_BARCODE + " = ?";
			stringToExecute += " GROUP BY " + TABLE_SHOPPING_LIST + "." + FIELD_NAME;
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, new String[] { String.valueOf(barcode) });
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            do {
		            	if (cursor.getString(0) != null)
						{
		            		builder.append(cursor.getString(0) + ", ");
						}
		            }while (cursor.moveToNext());
		        }
		    }
		    cursor.close();
		    lists = builder.toString().trim();
		    if (lists.length() > 0)
			{
		    	// Two characters are cut because each name was followed by ", ", so "Home, Party,
		    	// " becomes "Home, Party".
		    	lists = builder.toString().substring(0, builder.length() - 2);
			}
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    
	    return lists;
	}
	
	/**
	 * Uses the same filter as the comma version but returns a list, with duplicates kept and null
	 * barcodes skipped.
	 */
	public List<String> GetAllListsBarcodes(int list_id)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		List<String> barcodes = new ArrayList<String>();
		try{
			String stringToExecute = "SELECT " + FIELD_BARCODE + " FROM " + TABLE_SHOPPING_LIST_ITEMS; 
			stringToExecute += " WHERE " + FIELD_LIST_ID + " = '" + String.valueOf(list_id) + "'";
			stringToExecute += " AND " + FIELD_BARCODE + " > 0";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            do {
		            	if (cursor.getString(0) != null)
						{
		            		barcodes.add(cursor.getString(0));
						}
		            }while (cursor.moveToNext());
		        }
		    }
		    cursor.close();
		    
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    
	    return barcodes;
	}
	
	/**
	 * Builds one ShoppingListItemObject per item row of the list, with the item's valid prices
	 * attached when filter_sort is not 0. The joins yield one cursor row per item and price pair.
	 * The loop folds consecutive rows that share an item id into one object.
	 */
	public ArrayList<ShoppingListItemObject> GetAllShoppingListItems(int list_id, int filter_sort)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		DatabaseSystemClass dbSystemHelper = new DatabaseSystemClass(myContext);
		ShoppingListItemObject item = null;
		PriceObjectD price_item = null;
	    ArrayList<ShoppingListItemObject> arrayListFound = new ArrayList<ShoppingListItemObject>();
	    try{
		    db_Read.setLocale(CommonClass.getSloveneLocale());
		    
		    String stringToExecute = "SELECT " + TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_ID + ", " + TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_BARCODE + ", " +
		 			TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_CHECKED + ", " + 
		 			TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_CREATED + ", " + 
		 			"IFNULL(IFNULL(IFNULL(" + TABLE_ARTICLE + "." + FIELD_NAME + ",NULL), " + 
		 				TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_NAME + "),'x') AS " + FIELD_NAME + ", " + 
		 			TABLE_PRICES + "." + FIELD_PRICE + ", " + TABLE_PRICES + "." + FIELD_DISCOUNT + ", " + 
		 			TABLE_PRICES + "." + FIELD_STORE_ID + ", " + TABLE_PRICES + "." + FIELD_COUNTRY_ID + ", " + 
		 			TABLE_PRICES + "." + FIELD_DATE + ", " + TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY;
		    stringToExecute += " FROM " + TABLE_SHOPPING_LIST_ITEMS + " ";
		    stringToExecute += " LEFT JOIN " + TABLE_ARTICLE + " ON " + TABLE_ARTICLE + "." + FIELD_BARCODE + " = " + 
		 			TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_BARCODE;
		    stringToExecute += " LEFT JOIN " + TABLE_PRICES + " ON " + TABLE_PRICES + "." + FIELD_BARCODE + " = " + 
		 			TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_BARCODE;
		    stringToExecute += " WHERE " + TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_LIST_ID + " = " + String.valueOf(list_id);
		    // Prices whose discount validity date has passed are dropped. Rows with no validity,
		    // an empty validity or no price row at all pass. An item whose every price row has
		    // expired keeps no row and is missing from the result.
		    stringToExecute += " AND ((" + TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY + " > date('now')) " + 
					"OR (" + TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY + " IS NULL) OR (" + TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY + " = ''))";
		    
		    // Sorting by name and then item id keeps all rows of one item adjacent, which the
		    // grouping loop needs. Within an item, prices come in ascending order.
		    stringToExecute += " ORDER BY " + FIELD_NAME + " COLLATE LOCALIZED, " + TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_ID + ", " +
		    		TABLE_PRICES + "." + FIELD_PRICE + ", " + TABLE_PRICES + "." + FIELD_STORE_ID;
			
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    HashMap<Integer, String> arrayAllStores = dbSystemHelper.GetAllStores(true, false);
		    
		    if (cursor.getCount() > 0) {
		    	// item_id starts at 0, so the first row starts the first object without adding
		    	// anything. Each later change of id adds the finished object, and the last object
		    	// is added after the loop.
		    	item = new ShoppingListItemObject();
		    	if (cursor.moveToFirst()) {
		    		long item_id = 0;
		    		long new_item_id = 0;
		            do {
		            	new_item_id = Long.parseLong(cursor.getString(0));
		            	if (new_item_id != item_id) {
		            		if (item_id != 0)
			            	{
			            		arrayListFound.add(item);
			            		item = new ShoppingListItemObject();
				            }
		            		item_id = new_item_id;
		            	
		            		item.id = item_id;
		            		if (cursor.getString(cursor.getColumnIndex(FIELD_NAME)) == null) {
								String customName = cursor.getString(cursor.getColumnIndex(FIELD_NAME_CUSTOM));
								if (customName != null) {
									item.name = customName;
								} else {
									item.name = "";
								}
							} else {
								item.name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
								
								// 'x' is the IFNULL fallback, meaning neither the article nor the
								// list item held a name.
								if (item.name.equals("x"))
								{
									item.name = "";
								}
							}
		            		item.barcode = cursor.getString(cursor.getColumnIndex(FIELD_BARCODE));
		            		item.date = cursor.getString(cursor.getColumnIndex(FIELD_CREATED));
		            		item.checked = cursor.getInt(cursor.getColumnIndex(FIELD_CHECKED));
		            		
		            		// With filter_sort 0, prices stays empty. Any other value collects one
		            		// PriceObjectD per row, with the store name from the map, or null when
		            		// the map lacks that id.
		            		if (filter_sort != 0)
							{
		            			price_item  = new PriceObjectD();
			            		
			            		price_item.price = cursor.getDouble(cursor.getColumnIndex(FIELD_PRICE));
				            	price_item.discount = cursor.getInt(cursor.getColumnIndex(FIELD_DISCOUNT));
				            	price_item.store_id = cursor.getInt(cursor.getColumnIndex(FIELD_STORE_ID));
				            	price_item.country_id = cursor.getInt(cursor.getColumnIndex(FIELD_COUNTRY_ID));
				            	price_item.store_name = arrayAllStores.get(price_item.store_id);
				            	price_item.date = cursor.getString(cursor.getColumnIndex(FIELD_DATE));
				            	price_item.discount_date_validity = cursor.getString(cursor.getColumnIndex(FIELD_DISCOUNT_DATE_VALIDITY));
				            	
				            	// Rows whose price reads as 0.0 are not added. This includes the
				            	// single row of an item that has no price, because getDouble reads
				            	// NULL as 0.0.
				            	if (price_item.price.equals(0.0) == false)
								{
				            		item.prices.add(price_item);
								}
							}
		            	}
		            	else
		            	{
		            		// Later rows of the same item only add prices. The name, barcode and
		            		// checked values were taken from the item's first row.
		            		if (filter_sort != 0)
							{
		            			price_item  = new PriceObjectD();
			            		
				            	price_item.price = cursor.getDouble(cursor.getColumnIndex(FIELD_PRICE));
				            	price_item.discount = cursor.getInt(cursor.getColumnIndex(FIELD_DISCOUNT));
				            	price_item.store_id = cursor.getInt(cursor.getColumnIndex(FIELD_STORE_ID));
				            	price_item.country_id = cursor.getInt(cursor.getColumnIndex(FIELD_COUNTRY_ID));
				            	price_item.store_name = arrayAllStores.get(price_item.store_id);
				            	price_item.date = cursor.getString(cursor.getColumnIndex(FIELD_DATE));
				            	price_item.discount_date_validity = cursor.getString(cursor.getColumnIndex(FIELD_DISCOUNT_DATE_VALIDITY));
				            	
				            	if (price_item.price.equals(0.0) == false)
								{
				            		item.prices.add(price_item);
								}
							}
		            	}
		            }while (cursor.moveToNext());
		            arrayListFound.add(item);
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    	// The DatabaseSystemClass helper stays open through the loop for the store map and is
	    	// closed here, after the user connection.
	    	dbSystemHelper.close();
	    }
	    return arrayListFound;
	}
	
	/**
	 * Returns one entry per barcode on the list, filled from that barcode's first joined row.
	 * filter_what_stores 3 keeps prices of filter_store_id only, 4 keeps prices of the stores in
	 * filter_dynamic_selected_stores, and any other value allows any store. The same validity
	 * filter as GetAllShoppingListItems applies.
	 */
	public ArrayList<ShoppingListItemStoreObject> GetAllShoppingListItemsStore(int list_id, int filter_what_stores, int filter_store_id, String filter_dynamic_selected_stores, int filter_sort)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		DatabaseSystemClass dbSystemHelper = new DatabaseSystemClass(myContext);
		ShoppingListItemStoreObject item;
	    ArrayList<ShoppingListItemStoreObject> arrayListFound = new ArrayList<ShoppingListItemStoreObject>();
	    try{

		    String stringToExecute = "SELECT " + TABLE_PRICES + "." + FIELD_STORE_ID + ", " + 
		    		TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_BARCODE + ", " + TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_CHECKED + ", " +
		    		TABLE_ARTICLE + "." + FIELD_NAME + ", " + 
		    		TABLE_PRICES + "." + FIELD_PRICE + ", " + 
		    		TABLE_PRICES + "." + FIELD_DISCOUNT + ", " + 
		    		TABLE_PRICES + "." + FIELD_COUNTRY_ID + ", " + 
		    		TABLE_PRICES + "." + FIELD_DATE + ", " + 
		    		TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY;
		    stringToExecute += " FROM " + TABLE_SHOPPING_LIST_ITEMS + " ";
		    stringToExecute += " LEFT JOIN " + TABLE_ARTICLE + " ON " + TABLE_ARTICLE + "." + FIELD_BARCODE + " = " + 
		 			TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_BARCODE;
		    stringToExecute += " LEFT JOIN " + TABLE_PRICES + " ON " + TABLE_PRICES + "." + FIELD_BARCODE + " = " + 
		 			TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_BARCODE;
		    // Item rows whose barcode does not compare above 0 are left out. A LEFT JOIN row
		    // without a price still passes the validity test, because its validity is NULL.
		    stringToExecute += " WHERE " + TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_LIST_ID + " = " + String.valueOf(list_id) + " AND " + 
		    		TABLE_SHOPPING_LIST_ITEMS + "." + FIELD_BARCODE + " > 0 ";
		    stringToExecute += " AND ( (" + TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY + " > date('now')) " + 
					"OR (" + TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY + " IS NULL) OR (" + TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY + " = '') ) ";
		    
		    if (filter_what_stores == 3)
			{
		    	stringToExecute += " AND " + TABLE_PRICES + "." + FIELD_STORE_ID + " = " + String.valueOf(filter_store_id);
			}
		    else if (filter_what_stores == 4)
			{
		    	// filter_dynamic_selected_stores must be a comma-separated list of numeric store
		    	// ids, such as 3,7, with no trailing comma. It is placed inside IN ( ) without
		    	// binding.
		    	stringToExecute += " AND " + TABLE_PRICES + "." + FIELD_STORE_ID + " IN (" + filter_dynamic_selected_stores + ") ";
			}
		    
		    // Rows are ordered by article name and then price. For each barcode, the first of its
		    // rows, which the loop keeps, therefore has the lowest price by the column's sort
		    // order.
		    stringToExecute += " ORDER BY " + TABLE_ARTICLE + "." + FIELD_NAME + " COLLATE LOCALIZED " + ", " + 
		    		TABLE_PRICES + "." + FIELD_PRICE;
		    
		    CommonClass.LogFunction(LogLevelCustom.Verbose, "query", stringToExecute);
		    // setLocale runs after the query text is built but before rawQuery, which is in time
		    // for COLLATE LOCALIZED.
		    db_Read.setLocale(CommonClass.getSloveneLocale());
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    HashMap<Integer, String> arrayAllStores = dbSystemHelper.GetAllStores(true, false);
		    
		    if (cursor.getCount() > 0) {
		    	// barcode starts empty, so the first row starts an entry without adding one. Rows
		    	// after the first of each barcode are skipped entirely, and the last entry is
		    	// added after the loop.
		    	String barcode = "";
		    	String new_barcode;
		    	item = new ShoppingListItemStoreObject();
		    	
		    	if (cursor.moveToFirst()) {
		            do {
		            	new_barcode = cursor.getString(cursor.getColumnIndex(FIELD_BARCODE));
		            	if (new_barcode.equals(barcode) == false) {
		            		if (barcode.length() != 0)
			            	{
			            		arrayListFound.add(item);
			            		item = new ShoppingListItemStoreObject();
				            }
		            		
		            		barcode = new_barcode;
		            		
		            		item.store_id = cursor.getInt(cursor.getColumnIndex(FIELD_STORE_ID));
		            		
		            		// A store id of 0 or NULL gets store_id -1 and the name "zzzzzzzzz"
		            		// instead of a map lookup. This includes items with no price row,
		            		// since getInt reads NULL as 0.
		            		if (item.store_id > 0)
			            	{
		            			item.store_name = arrayAllStores.get(item.store_id);
			            	}
		            		else
		            		{
		            			item.store_name = "zzzzzzzzz";
		            			item.store_id = -1;
		            		}
		            		
		            		item.checked = cursor.getInt(cursor.getColumnIndex(FIELD_CHECKED));
		            		
		            		item.article_barcode = new_barcode;
		            		
		            		if (cursor.getString(cursor.getColumnIndex(FIELD_NAME)) == null) {
		            			item.article_name = "";
							} else {
								item.article_name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
							}
			                
		            		item.article_price = cursor.getDouble(cursor.getColumnIndex(FIELD_PRICE));
		            		item.article_country_id = cursor.getInt(cursor.getColumnIndex(FIELD_COUNTRY_ID));
		            		item.article_discount = cursor.getInt(cursor.getColumnIndex(FIELD_DISCOUNT));
		            		item.article_date = cursor.getString(cursor.getColumnIndex(FIELD_DATE));
		            		item.article_discount_date_validity = cursor.getString(cursor.getColumnIndex(FIELD_DISCOUNT_DATE_VALIDITY));
		            		
		            		item.isHeader = false;
		            	}
		            }while (cursor.moveToNext());
		            arrayListFound.add(item);
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    	dbSystemHelper.close();
	    }
	    return arrayListFound;
	}
	
	//SHARED LIST END
	
	//ARTICLES START
	
	public Boolean IsInArticles(String barcode)
	{
		Boolean exists = false;
		SQLiteDatabase db_Read = this.getReadableDatabase();
		try{
		    
			String stringToExecute = "SELECT " + FIELD_BARCODE + " FROM " + TABLE_ARTICLE;
			stringToExecute += " WHERE " + FIELD_BARCODE + " = ?";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, new String[] { String.valueOf(barcode) });
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            exists = true;
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return exists;
	}
	
	/**
	 * Deletes only the article row. Its prices, list items, history rows and comment stay. Returns
	 * the rows deleted, or -1.
	 */
	public int DeleteArticle(String barcode) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			return db.delete(TABLE_ARTICLE, FIELD_BARCODE + " =? ", new String[] {barcode});
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Inserts without checking for an existing barcode. frequency starts at 0, and created,
	 * updated and viewed each get the current time.
	 */
	public int AddArticle(String barcode, String name, int unknown)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_BARCODE, barcode);
	        values.put(FIELD_NAME, name);
	        values.put(FIELD_UNKNOWN, unknown);
	        values.put(FIELD_FREQUENCY, 0);
	        values.put(FIELD_CREATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
	        values.put(FIELD_UPDATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
	        values.put(FIELD_VIEWED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
			
		    db.insert(TABLE_ARTICLE, null, values);
		    return 1;
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Like AddArticle, but also writes amounts, the caller's frequency and the ignore flag, and
	 * always stores unknown as 0.
	 */
	public int AddArticleFull(String barcode, String name, String amounts, int frequency, int ignore)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_BARCODE, barcode);
	        values.put(FIELD_NAME, name);
	        values.put(FIELD_AMOUNTS, amounts);
	        values.put(FIELD_UNKNOWN, 0);
	        values.put(FIELD_FREQUENCY, frequency);
	        values.put(FIELD_IGNORE, ignore);
	        values.put(FIELD_CREATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
	        values.put(FIELD_UPDATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
	        values.put(FIELD_VIEWED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
			
		    db.insert(TABLE_ARTICLE, null, values);
		    return 1;
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Writes the name and unknown flag and refreshes updated and viewed to now. frequency and
	 * ignore stay as they were. Returns the rows changed, which is 0 when no article has that
	 * barcode.
	 */
	public int UpdateArticle(String barcode, String name, int unknown) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
	        values.put(FIELD_NAME, name);
	        values.put(FIELD_UNKNOWN, unknown);
	        values.put(FIELD_UPDATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
	        values.put(FIELD_VIEWED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
	        
		    return db.update(TABLE_ARTICLE, values, FIELD_BARCODE + " = ?", 
		    		new String[] { String.valueOf(barcode) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Also writes amounts and ignore, and clears unknown to 0. frequency and created stay as they
	 * were.
	 */
	public int UpdateArticleFull(String barcode, String name, String amounts, int ignore) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
	        values.put(FIELD_NAME, name);
	        values.put(FIELD_AMOUNTS, amounts);
	        values.put(FIELD_UNKNOWN, 0);
	        values.put(FIELD_IGNORE, ignore);
	        values.put(FIELD_UPDATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
	        values.put(FIELD_VIEWED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));

		    return db.update(TABLE_ARTICLE, values, FIELD_BARCODE + " = ?", 
		    		new String[] { String.valueOf(barcode) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
	    }
	}

	/**
	 * Returns the count as text, or "" when the article is missing, the value is null or the read
	 * fails. A caller that parses it has to handle "".
	 */
	public String GetArticleFrequency(String barcode)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		String frequency = "";
		try{
			String stringToExecute = "SELECT " + FIELD_FREQUENCY + " FROM " + TABLE_ARTICLE; 
			stringToExecute += " WHERE " + FIELD_BARCODE + " = ?";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, new String[] { String.valueOf(barcode) });
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            frequency = (cursor.getString(0) != null ? cursor.getString(0) : frequency);
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return frequency;
	}
	
	/**
	 * Stores frequency as given. A value above 0 puts the article into GetAllHistory's list, and 0
	 * removes it.
	 */
	public int UpdateArticleFrequency(String barcode, int frequency) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.setLocale(CommonClass.getSloveneLocale());
			ContentValues values = new ContentValues();
			values.put(FIELD_FREQUENCY, frequency);
			return db.update(TABLE_ARTICLE, values, FIELD_BARCODE + " = ?", 
		    		new String[] { String.valueOf(barcode) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Returns "" when the article is missing, its name is null or the read fails.
	 */
	public String GetArticleName(String barcode)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		String name = "";
		try{
			String stringToExecute = "SELECT " + FIELD_NAME + " FROM " + TABLE_ARTICLE; 
			stringToExecute += " WHERE " + FIELD_BARCODE + " = ?";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, new String[] { String.valueOf(barcode) });
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            name = (cursor.getString(0) != null ? cursor.getString(0) : name);
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return name;
	}
	
	/**
	 * Returns the stored amounts text unchanged, or "" when missing, null or on error.
	 */
	public String GetArticleAmounts(String barcode)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		String amounts = "";
		try{
			String stringToExecute = "SELECT " + FIELD_AMOUNTS + " FROM " + TABLE_ARTICLE; 
			stringToExecute += " WHERE " + FIELD_BARCODE + " = ?";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, new String[] { String.valueOf(barcode) });
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            amounts = (cursor.getString(0) != null ? cursor.getString(0) : amounts);
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return amounts;
	}
	
	/**
	 * Returns the unknown column as text, as AddArticle and UpdateArticle stored it, or "" when
	 * the article is missing or the read fails.
	 */
	public String GetArticleIsUnknown(String barcode)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		String isUnknown = "";
		try{
			String stringToExecute = "SELECT " + FIELD_UNKNOWN + " FROM " + TABLE_ARTICLE; 
			stringToExecute += " WHERE " + FIELD_BARCODE + " = ?";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, new String[] { String.valueOf(barcode) });
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            isUnknown = (cursor.getString(0) != null ? cursor.getString(0) : isUnknown);
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return isUnknown;
	}
	
	/**
	 * Searches article by typed text. Without a space, it matches the exact barcode or any name
	 * containing the text, ignoring the case of letters. With a space, it builds a full-text MATCH
	 * expression from the words.
	 */
	public ArrayList<SearchArticleJSON> GetOfflineArticles(String name)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		SearchArticleJSON item = null;
		ArrayList<SearchArticleJSON> arrayListFound = new ArrayList<SearchArticleJSON>();
		try{
		    db_Read.setLocale(CommonClass.getSloveneLocale());
		    
		    Cursor cursor;
		    String match = "";
		    String stringToExecute = "SELECT " + FIELD_NAME + ", " + FIELD_BARCODE + " FROM " + TABLE_ARTICLE;
		    // Only a space in the input selects the full-text path, so a single word never reaches
		    // MATCH.
		    if (name.contains(" ")) {
		    	// Each pair of spaces becomes one space, a single time, so "a  b" becomes "a b"
		    	// before the split.
		    	name = name.replace("  ", " ");
		        String[] splittedNames = name.split(" ");
		        StringBuilder strbfKeywords = new StringBuilder();
		        // Plain words are appended with a trailing space, which the final rewrite turns
		        // into OR. Words starting with '+' or '-' are rebuilt by the branches below.
		        for (int i = 0; i < splittedNames.length; i++) {
		            String strKey = splittedNames[i];

		            // words starting with Č, Š or Ž are also searched with the opposite case of that letter
		            if (strKey.startsWith("Č")) {
		            	strbfKeywords.append(strKey + " ");
		            	strbfKeywords.append(strKey.replaceFirst("Č", "č") + " ");
		            } else if (strKey.startsWith("č")) {
		            	strbfKeywords.append(strKey + " ");
		            	strbfKeywords.append(strKey.replaceFirst("č", "Č") + " ");
		            } else if (strKey.startsWith("Š")) {
		            	strbfKeywords.append(strKey + " ");
		            	strbfKeywords.append(strKey.replaceFirst("Š", "š") + " ");
		            } else if (strKey.startsWith("š")) {
		            	strbfKeywords.append(strKey + " ");
		            	strbfKeywords.append(strKey.replaceFirst("š", "Š") + " ");
		            } else if (strKey.startsWith("Ž")) {
		            	strbfKeywords.append(strKey + " ");
		            	strbfKeywords.append(strKey.replaceFirst("Ž", "ž") + " ");
		            } else if (strKey.startsWith("ž")) {
		            	strbfKeywords.append(strKey + " ");
		            	strbfKeywords.append(strKey.replaceFirst("ž", "Ž") + " ");
		            } else {
		                // For a '+' word, every '+' inside it is removed. The word is re-emitted
		                // with one leading '+', except a word starting with Č, Š or Ž, which loses
		                // the marker and gets both case forms instead.
		                if (strKey.startsWith("+")) {
		                    strKey = strKey.replace("+", "");
		                    if (strKey.startsWith("Č")) {
		                    	strbfKeywords.append(strKey + " ");
		                    	strbfKeywords.append(strKey.replaceFirst("Č", "č"));
		                    } else if (strKey.startsWith("č")) {
		                    	strbfKeywords.append(strKey + " ");
		                    	strbfKeywords.append(strKey.replaceFirst("č", "Č"));
		                    } else if (strKey.startsWith("Š")) {
		                    	strbfKeywords.append(strKey + " ");
		                    	strbfKeywords.append(strKey.replaceFirst("Š", "š"));
		                    } else if (strKey.startsWith("š")) {
		                    	strbfKeywords.append(strKey + " ");
		                    	strbfKeywords.append(strKey.replaceFirst("š", "Š"));
		                    } else if (strKey.startsWith("Ž")) {
		                    	strbfKeywords.append(strKey + " ");
		                    	strbfKeywords.append(strKey.replaceFirst("Ž", "ž"));
		                    } else if (strKey.startsWith("ž")) {
		                    	strbfKeywords.append(strKey + " ");
		                    	strbfKeywords.append(strKey.replaceFirst("ž", "Ž"));
		                    } else {
		                    	strbfKeywords.append("+" + strKey);
		                    }
		                    strbfKeywords.append(fullTextOR);
		                    
		                } else if (strKey.startsWith("-")) {
		                    // For a '-' word, every '-' is removed. A word starting with Č, Š or Ž
		                    // comes out as "-word -Word", with both case forms negated. Other
		                    // words come out as "-word".
		                    strKey = strKey.replace("-", "");
		                    if (strKey.startsWith("Č")) {
		                    	strbfKeywords.append("-" + strKey + fullTextNOT);
		                    	strbfKeywords.append(strKey.replaceFirst("Č", "č"));
		                    } else if (strKey.startsWith("č")) {
		                    	strbfKeywords.append("-" + strKey + fullTextNOT);
		                    	strbfKeywords.append(strKey.replaceFirst("č", "Č"));
		                    } else if (strKey.startsWith("Š")) {
		                    	strbfKeywords.append("-" + strKey + fullTextNOT);
		                    	strbfKeywords.append(strKey.replaceFirst("Š", "š"));
		                    } else if (strKey.startsWith("š")) {
		                    	strbfKeywords.append("-" + strKey + fullTextNOT);
		                    	strbfKeywords.append(strKey.replaceFirst("š", "Š"));
		                    } else if (strKey.startsWith("Ž")) {
		                    	strbfKeywords.append("-" + strKey + fullTextNOT);
		                    	strbfKeywords.append(strKey.replaceFirst("Ž", "ž"));
		                    } else if (strKey.startsWith("ž")) {
		                    	strbfKeywords.append("-" + strKey + fullTextNOT);
		                    	strbfKeywords.append(strKey.replaceFirst("ž", "Ž"));
		                    } else {
		                    	strbfKeywords.append("-" + strKey);
		                    }
		                    strbfKeywords.append(fullTextOR);
		                    
		                } else {
		                	strbfKeywords.append(strKey + " ");
		                }
		            }
		        }
		        
		        // The replacements run in this order: " +" to "+", " -" to "-", each remaining
		        // space to " OR ", "+" to a space, "-" to " -". For example, "milk bread" gives
		        // "milk OR bread", "milk +fresh" gives "milk fresh", and "milk -soy" gives "milk
		        // -soy". A hyphen inside a word also becomes " -", so "a-b c" gives "a -b OR c".
		        match = strbfKeywords.toString().trim().replace(fullTextAND, "+").replace(fullTextNOT, "-").replace(fullTextOR, fullTextSQLOR).replace("+", fullTextSQLAND).replace("-", fullTextNOT);
		        
		        stringToExecute += " WHERE " + FIELD_NAME + " MATCH ? COLLATE UNICODE";
		        cursor = db_Read.rawQuery(stringToExecute, new String[]{match.trim()});
		    }
		    else{
		    	// LOWER and the three REPLACE calls map Č, Š and Ž in the stored name to
		    	// lowercase. The pattern is the input lowercased by Java and wrapped in %, so
		    	// these letters match in either case. The barcode test is exact.
		    	stringToExecute += " WHERE ((" + FIELD_BARCODE + " = ?) OR " +
		    			"(REPLACE(REPLACE(REPLACE(LOWER("+ FIELD_NAME + "),'Č','č'),'Š','š'),'Ž','ž') " +
		    			"LIKE ? COLLATE NOCASE)) ";
		    	cursor = db_Read.rawQuery(stringToExecute, new String[]{name, "%" + name.toLowerCase() + "%"});
		    }
		    
		    if (cursor.getCount() > 0) {
		        if (cursor.moveToFirst()) {
		            do {
		            	item = new SearchArticleJSON();
		                
		            	item.barcode = cursor.getString(cursor.getColumnIndex(FIELD_BARCODE));
		            	item.name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
		            	
		                arrayListFound.add(item);
		            }while (cursor.moveToNext());
		        }
		    }
		    cursor.close();
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
		finally
		{
			db_Read.close();
		}
		return arrayListFound;
	}
	
	public ArrayList<StoreObject> GetDiscountedStores()
	{
		// Returns the stores that have at least one discount valid after today and already started
		// before now, with the number of such price rows per store.
		SQLiteDatabase db_Read = this.getReadableDatabase();
		DatabaseSystemClass dbSystemHelper = new DatabaseSystemClass(myContext);
	    ArrayList<StoreObject> arrayListFound = new ArrayList<StoreObject>();
	    StoreObject item;
	    try{
		    db_Read.setLocale(CommonClass.getSloveneLocale());
		    
		    String stringToExecute = " SELECT " + FIELD_STORE_ID + ", COUNT(" + FIELD_STORE_ID + ") AS article_number";
		    stringToExecute += " FROM " + TABLE_PRICES;
		    // date('now') and datetime('now') are SQLite's current UTC date and time. A validity
		    // equal to today's date is therefore excluded, and a price whose start time lies ahead
		    // is not yet counted.
		    stringToExecute += " WHERE (" + FIELD_DISCOUNT + " > 0) AND (" + FIELD_DISCOUNT_DATE_VALIDITY + " > date('now')) AND (" + FIELD_DATE + " < datetime('now')) ";
		    stringToExecute += " GROUP BY " + FIELD_STORE_ID;
		    
		    HashMap<Integer, StoreObject> stores = dbSystemHelper.GetAllStoresListMap(0);
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    
		    if (cursor.getCount() > 0) {
		        if (cursor.moveToFirst()) {
		            do {
		            	item = new StoreObject();
		                
		                item.store_id = cursor.getInt(cursor.getColumnIndex(FIELD_STORE_ID));
		                
		                // A store missing from the system store map keeps an empty name and key.
		                if (stores.containsKey(item.store_id)) {
		                	item.store_key_name = stores.get(item.store_id).store_key_name;
		                	item.store_name = stores.get(item.store_id).store_name;
		                }

		                // article_number keeps the per-store row count as text.
		                item.article_number = cursor.getString(cursor.getColumnIndex("article_number"));

		                arrayListFound.add(item);
		            }while (cursor.moveToNext());
		        }
		    }
		    
		    cursor.close();
		    db_Read.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    	dbSystemHelper.close();
	    }
	    return arrayListFound;
	}
	
	/**
	 * Lists the running discounts of one store together with article names. For sorts 0, 3, 4 and
	 * 5, header rows mark the start of each group.
	 */
	public ArrayList<ShoppingListItemStoreObject> GetDiscountedArticles(int store_id, int sort, boolean removeIgnored)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		ShoppingListItemStoreObject item;
	    ArrayList<ShoppingListItemStoreObject> arrayListFound = new ArrayList<ShoppingListItemStoreObject>();
	    try{
		    db_Read.setLocale(CommonClass.getSloveneLocale());
		    
		    String stringToExecute = " SELECT " + TABLE_ARTICLE + "." + FIELD_NAME + ", " + TABLE_ARTICLE + "." + FIELD_IGNORE + ", " + 
		    		TABLE_PRICES + "." + FIELD_BARCODE + ", " + TABLE_PRICES + "." + FIELD_STORE_ID + ", " +
		    		TABLE_PRICES + "." + FIELD_PRICE + ", " + TABLE_PRICES + "." + FIELD_DISCOUNT + ", " +
		    		TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY;
		    stringToExecute += " FROM " + TABLE_ARTICLE + " ";
		    stringToExecute += " LEFT JOIN " + TABLE_PRICES + " ON " + TABLE_PRICES + "." + FIELD_BARCODE + " = " + 
		 			TABLE_ARTICLE + "." + FIELD_BARCODE;
		    // IS NOT NULL turns the LEFT JOIN into an inner one, so articles with no price row are
		    // dropped.
		    stringToExecute += " WHERE " + TABLE_PRICES + "." + FIELD_BARCODE + " IS NOT NULL ";
		    stringToExecute += " AND (" + TABLE_PRICES + "." + FIELD_STORE_ID + " = " + store_id + ")";
		    stringToExecute += " AND (" + TABLE_PRICES + "." + FIELD_DISCOUNT + " > 0)";
		    stringToExecute += " AND (" + TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY + " > date('now'))";
		    stringToExecute += " AND (" + TABLE_PRICES + "." + FIELD_DATE + " < datetime('now')) ";
		    // With removeIgnored false, only articles whose ignore is NULL or 0 are kept. With
		    // true, this condition is not added, and ignored articles are listed as well.
		    if (removeIgnored == false)
			{
		    	stringToExecute += " AND (" + TABLE_ARTICLE + "." + FIELD_IGNORE + " IS NULL OR " + TABLE_ARTICLE + "." + FIELD_IGNORE + " = 0) ";
			}
		    stringToExecute += " ORDER BY ";
		    
		    // sort 0 orders by name ascending; 1 by price ascending; 2 by price descending; 3 by
		    // validity, soonest first; 4 by validity, latest first; 5 by discount ascending. Each
		    // non-zero sort adds the name as a tie-breaker.
		    if (sort==0)
			{
			    stringToExecute += TABLE_ARTICLE + "." + FIELD_NAME + " COLLATE LOCALIZED ";
			    stringToExecute += "ASC ";
			}
		    else
		    {
			    if (sort==1)
				{
				    stringToExecute += TABLE_PRICES + "." + FIELD_PRICE + " ";
				    stringToExecute += "ASC ";
				}
			    else if (sort==2)
				{
				    stringToExecute += TABLE_PRICES + "." + FIELD_PRICE + " ";
				    stringToExecute += "DESC ";
				}
			    else if (sort==3)
				{
				    stringToExecute += TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY + " ";
				    stringToExecute += "ASC ";
				}
			    else if (sort==4)
				{
				    stringToExecute += TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY + " ";
				    stringToExecute += "DESC ";
				}
			    else if (sort==5)
				{
				    stringToExecute += TABLE_PRICES + "." + FIELD_DISCOUNT + " ";
				}
			    
			    stringToExecute += ", " + TABLE_ARTICLE + "." + FIELD_NAME + " COLLATE LOCALIZED ";
			    stringToExecute += "ASC ";
		    }
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    
		    if (cursor.getCount() > 0) {
		        if (cursor.moveToFirst()) {
		        	String header = "";
		        	String header_temp = "";
		            do {
		            	item  = new ShoppingListItemStoreObject();
		                
		                item.article_barcode = cursor.getString(cursor.getColumnIndex(FIELD_BARCODE));
		                item.store_id = cursor.getInt(cursor.getColumnIndex(FIELD_STORE_ID));
		                
		            	if (cursor.getString(cursor.getColumnIndex(FIELD_NAME)) == null) {
		    			    item.article_name = "";
		    			} else {
		    				item.article_name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
		    			}
		                
		                item.ignore = cursor.getInt(cursor.getColumnIndex(FIELD_IGNORE));
			            item.article_price = cursor.getDouble(cursor.getColumnIndex(FIELD_PRICE));
			            item.article_discount = cursor.getInt(cursor.getColumnIndex(FIELD_DISCOUNT));
		            	item.article_discount_date_validity = cursor.getString(cursor.getColumnIndex(FIELD_DISCOUNT_DATE_VALIDITY));
		            	item.isHeader = false;
			            
		            	
		            	if (sort==0) {
		            		// An empty name has the key "".
		            		header_temp = item.article_name.isEmpty() ? "" : item.article_name.substring(0, 1).toUpperCase();
		            		// Rows arrive sorted by the same key, so a header row is added only
		            		// when the key changes, just before the first item of each group. For
		            		// example, names "apple", "Avocado", "bread" give header "A" above the
		            		// first two and "B" above the third.
		            		if (!header.equals(header_temp)) {
		            			header = header_temp;
		            			
		            			ShoppingListItemStoreObject header_item = new ShoppingListItemStoreObject();
	  			    	        header_item.article_name = header;
	  			    	        header_item.isHeader = true;
	  			    	        arrayListFound.add(header_item);
		            		}
		            	}
		            	else if (sort==3 || sort==4) {
		            		// The group key is the raw validity text. The header row shows it
		            		// passed through CommonClass.formatDate with the pattern "d.M.yyyy".
		            		header_temp = item.article_discount_date_validity;
		            		if (!header.equals(header_temp)) {
		            			header = header_temp;
		            			
		            			ShoppingListItemStoreObject header_item = new ShoppingListItemStoreObject();
	  			    	        header_item.article_discount_date_validity = CommonClass.formatDate(header, "", "d.M.yyyy");
	  			    	        header_item.isHeader = true;
	  			    	        arrayListFound.add(header_item);
		            		}
		            	}
		            	else if (sort==5) {
		            		// Groups follow the discount value. The header copies that value into
		            		// article_discount and leaves the other fields unset.
		            		header_temp = String.valueOf(item.article_discount);
		            		if (!header.equals(header_temp)) {
		            			header = header_temp;
		            			
		            			ShoppingListItemStoreObject header_item = new ShoppingListItemStoreObject();
	  			    	        header_item.article_discount = item.article_discount;
	  			    	        header_item.isHeader = true;
	  			    	        arrayListFound.add(header_item);
		            		}
		            	}
		            	
			            // The item is added after any header for its group, so each header
			            // immediately precedes its first member.
			            arrayListFound.add(item);
		            }while (cursor.moveToNext());
		        }
		    }
		    cursor.close();
		    db_Read.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return arrayListFound;
	}
	
	/**
	 * Returns null when no comment exists or the read fails. Otherwise it returns the first row's
	 * comment, grade and updated time. The grade is read as text and parsed, so a null grade
	 * throws and also gives null.
	 */
	public ArticleUserCommentObject ArticleHasComment(String barcode)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		ArticleUserCommentObject item = null;
		try{
		    
			String stringToExecute = "SELECT " + FIELD_USER_COMMENT + "," + FIELD_USER_GRADE + "," + FIELD_UPDATED + " FROM " + TABLE_USER_COMMENT;
			stringToExecute += " WHERE " + FIELD_BARCODE + " = ? ";
			stringToExecute += " LIMIT 1";
			
			Cursor cursor = db_Read.rawQuery(stringToExecute, new String[] { String.valueOf(barcode) });
			
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					item  = new ArticleUserCommentObject();
					item.user_comment = cursor.getString(cursor.getColumnIndex(FIELD_USER_COMMENT));
					item.user_grade = Integer.valueOf(cursor.getString(cursor.getColumnIndex(FIELD_USER_GRADE)));
					item.updated = cursor.getString(cursor.getColumnIndex(FIELD_UPDATED));
				}
			}
			cursor.close();
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
		finally
		{
			db_Read.close();
		}
		return item;
	}
	
	/**
	 * Inserts without checking for an existing comment on the barcode; ArticleHasComment reads
	 * only one row through LIMIT 1. A null created or updated value stores the current time.
	 */
	public int AddArticleComment(String barcode, String user_comment, int user_grade, String updated, String created)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_BARCODE, barcode);
	        values.put(FIELD_USER_COMMENT, user_comment);
	        values.put(FIELD_USER_GRADE, user_grade);
	        if (created != null) {
				values.put(FIELD_CREATED, created);
			} else {
				values.put(FIELD_CREATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
			}
	        if (updated != null) {
				values.put(FIELD_UPDATED, updated);
			} else {
				values.put(FIELD_UPDATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
			}
			
		    db.insert(TABLE_USER_COMMENT, null, values);
		    return 1;
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * A null created leaves the stored created time in place, while a null updated writes the
	 * current time. The change applies to every comment row of the barcode.
	 */
	public int UpdateArticleComment(String barcode, String user_comment, int user_grade, String updated, String created) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
	        values.put(FIELD_USER_COMMENT, user_comment);
	        values.put(FIELD_USER_GRADE, user_grade);
	        if (created != null) {
				values.put(FIELD_CREATED, created);
			}
	        if (updated != null) {
				values.put(FIELD_UPDATED, updated);
			} else {
				values.put(FIELD_UPDATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
			}
	        
		    return db.update(TABLE_USER_COMMENT, values, FIELD_BARCODE + " = ?", 
		    		new String[] { barcode });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Deletes every comment row of the barcode and returns the count, or -1.
	 */
	public int DeleteArticleComment(String barcode) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			return db.delete(TABLE_USER_COMMENT, FIELD_BARCODE + " =? ", new String[] {barcode});
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Returns every comment in SQLite's order. The grade is parsed as in ArticleHasComment, so a
	 * null grade throws and ends the loop with the rows read so far.
	 */
	public ArrayList<ArticleUserCommentObject> GetAllUserComments()
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		ArticleUserCommentObject item;
		ArrayList<ArticleUserCommentObject> arrayListFound = new ArrayList<ArticleUserCommentObject>();
		try{
			db_Read.setLocale(CommonClass.getSloveneLocale());

			String stringToExecute = "SELECT " + FIELD_BARCODE + ", " + FIELD_USER_COMMENT + ", " +
					FIELD_USER_GRADE + ", " + FIELD_CREATED + ", " + FIELD_UPDATED;
			stringToExecute += " FROM " + TABLE_USER_COMMENT;
			
			Cursor cursor = db_Read.rawQuery(stringToExecute, null);
			
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						item  = new ArticleUserCommentObject();
						item.barcode = cursor.getString(cursor.getColumnIndex(FIELD_BARCODE));
						item.user_comment = cursor.getString(cursor.getColumnIndex(FIELD_USER_COMMENT));
						item.user_grade = Integer.valueOf(cursor.getString(cursor.getColumnIndex(FIELD_USER_GRADE)));
						item.created = cursor.getString(cursor.getColumnIndex(FIELD_CREATED));
						item.updated = cursor.getString(cursor.getColumnIndex(FIELD_UPDATED));
						arrayListFound.add(item);
					}while (cursor.moveToNext());
				}
			}
			cursor.close();
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
		finally
		{
			db_Read.close();
		}
		return arrayListFound;
	}
	
	//ARTICLES END
	
	public Boolean IsInPrices(String barcode)
	{
		Boolean exists = false;
		SQLiteDatabase db_Read = this.getReadableDatabase();
		try{
			String stringToExecute = "SELECT " + FIELD_BARCODE + " FROM " + TABLE_PRICES;
			stringToExecute += " WHERE " + FIELD_BARCODE + " = ?";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, new String[] { String.valueOf(barcode) });
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            exists = true;
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return exists;
	}
	
	/**
	 * With includeIgnored true, every price row of the barcode is removed. With false, only rows
	 * with store_id below 10000 are removed and the rest stay; this is the same delete
	 * AddMultiBulk runs before inserting new prices.
	 */
	public int DeletePrices(String barcode, Boolean includeIgnored) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			if (includeIgnored)
			{
				return db.delete(TABLE_PRICES, FIELD_BARCODE + " = ? ", 
		    		new String[] { barcode });
			}
			else
			{
				return db.delete(TABLE_PRICES, FIELD_BARCODE + " = ? AND " + FIELD_STORE_ID + " < ? ", 
			    		new String[] { barcode, String.valueOf(10000) });
			}
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * All three values are bound as text. Rows match on the exact barcode, store and discount, the
	 * same key by which AddDiscountsBulk replaces a discount.
	 */
	public int DeletePricesDiscountStore(String barcode, String store_id, String discount) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			return db.delete(TABLE_PRICES, FIELD_BARCODE + " = ? AND " + FIELD_STORE_ID + " = ? AND " + FIELD_DISCOUNT + " = ? ", 
		    		new String[] { barcode, store_id, discount });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Deletes discounted rows whose validity lies before today's UTC date from date('now'). A
	 * validity equal to today is kept here, even though GetDiscountedStores no longer counts it.
	 * Rows with discount 0 are never touched.
	 */
	public int DeleteExpiredDiscountPrices() {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			return db.delete(TABLE_PRICES, FIELD_DISCOUNT + " > 0 AND " + FIELD_DISCOUNT_DATE_VALIDITY + " < date('now')", 
		    		null);
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Removes every row with a discount above 0, whatever its dates. Regular prices with discount
	 * 0 stay.
	 */
	public int DeleteAllDiscountPrices() {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			return db.delete(TABLE_PRICES, FIELD_DISCOUNT + " > 0 ", 
		    		null);
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Inserts one price row. The branch id is always written as 0, and the other values are stored
	 * as given.
	 */
	public int AddPrices(String barcode, String store_id, String store_branch_id, String country_id, String price, String date, String discount, String discount_date_validity)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_BARCODE, barcode);
	        values.put(FIELD_STORE_ID, store_id);
	        values.put(FIELD_STORE_BRANCH_ID, 0);
	        values.put(FIELD_COUNTRY_ID, country_id);
	        values.put(FIELD_PRICE, price);
	        values.put(FIELD_DATE, date);
	        values.put(FIELD_DISCOUNT, discount);
	        values.put(FIELD_DISCOUNT_DATE_VALIDITY, discount_date_validity);
        
	        db.insert(TABLE_PRICES, null, values);
	        return 1;
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Inserts every price for the barcode in one transaction. An exception rolls back all rows; an
	 * insert that fails without throwing is skipped and the rest still commit. Existing rows for
	 * the barcode are kept, so rows accumulate unless DeletePrices runs first.
	 */
	public int AddPricesDBulk(String barcode, List<PriceJSON> prices)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			for (PriceJSON price : prices) {

				ContentValues values = new ContentValues();
				values.put(FIELD_BARCODE, barcode);
				values.put(FIELD_STORE_ID, price.storeID);
				values.put(FIELD_STORE_BRANCH_ID, 0);
				values.put(FIELD_COUNTRY_ID, price.countryID);
				values.put(FIELD_PRICE, price.price);
				values.put(FIELD_DATE, price.date);
				values.put(FIELD_DISCOUNT, price.discount);
				values.put(FIELD_DISCOUNT_DATE_VALIDITY, price.discountDateValidity);

				db.insert(TABLE_PRICES, null, values);
			}
			db.setTransactionSuccessful();
			return 1;
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally
		{
			// endTransaction commits only if setTransactionSuccessful was reached; otherwise it
			// rolls back. The connection is closed after that either way.
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Returns each store id that has any discounted row, expired or not, once.
	 * GetDiscountedStores, by contrast, also checks the dates. Null store ids are skipped.
	 */
	public ArrayList<Integer> GetDiscountedStoresList()
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		ArrayList<Integer> arrayListFound = new ArrayList<Integer>();
		try{
			db_Read.setLocale(CommonClass.getSloveneLocale());
		    
		    String stringToExecute = " SELECT " + FIELD_STORE_ID + " FROM " + TABLE_PRICES + " WHERE " + FIELD_DISCOUNT + " > 0" + " GROUP BY " + FIELD_STORE_ID;
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		    		do {
		    			if (cursor.getString(0) != null)
						{
		    				arrayListFound.add(cursor.getInt(0));
						}
		    		}while (cursor.moveToNext());
		    	}
			}
		    cursor.close();
		}catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
		return arrayListFound;
	}
	
	public ArrayList<PriceObject> GetOfflinePrices(String barcode)
	{		
		SQLiteDatabase db_Read = this.getReadableDatabase();
		DatabaseSystemClass dbSystemHelper = new DatabaseSystemClass(myContext);
		PriceObject item;
	    ArrayList<PriceObject> arrayListFound = new ArrayList<PriceObject>();
	    try{
		    db_Read.setLocale(CommonClass.getSloveneLocale());
		    
		    String stringToExecute = "SELECT " + TABLE_PRICES + "." + FIELD_PRICE + ", " + 
		 			TABLE_PRICES + "." + FIELD_DISCOUNT + ", " + TABLE_PRICES + "." + FIELD_STORE_ID + ", " +
		 			TABLE_PRICES + "." + FIELD_STORE_BRANCH_ID + ", " + TABLE_PRICES + "." + FIELD_COUNTRY_ID + ", " +
		 			TABLE_PRICES + "." + FIELD_DATE + ", " + TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY;
		    stringToExecute += " FROM " + TABLE_PRICES + " ";

		    stringToExecute += " WHERE " + TABLE_PRICES + "." + FIELD_BARCODE + " = ?";
		    stringToExecute += " AND ((" + TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY + " > date('now')) " + 
					"OR (" + TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY + " IS NULL) OR (" + TABLE_PRICES + "." + FIELD_DISCOUNT_DATE_VALIDITY + " = ''))";
			// The cheapest price comes first, and among equal prices the newest row comes first.
			stringToExecute += " ORDER BY " + TABLE_PRICES + "." + FIELD_PRICE + " ASC, " + TABLE_PRICES + "." + FIELD_DATE + " DESC";
			
		    Cursor cursor = db_Read.rawQuery(stringToExecute, new String[] { String.valueOf(barcode) });
		    HashMap<Integer, StoreObject> arrayAllStores = dbSystemHelper.GetAllStoresListMap(0);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            do {
		                item = new PriceObject();
		                
		                item.price = cursor.getString(cursor.getColumnIndex(FIELD_PRICE));
		                
		                // The decimal point becomes a comma, and a single digit after it is
		                // padded: "1.5" becomes "1,50", while "1.25" and "2" stay as they are. A
		                // price starting with the comma is not padded.
		                item.price = item.price.replace(".", ",");
		                if (!(item.price.indexOf(",") <= 0) && item.price.indexOf(",") == item.price.length() - 2)
						{
		                	item.price += "0";
						}
		                
		                item.discount = cursor.getString(cursor.getColumnIndex(FIELD_DISCOUNT));
		                item.discount_date_validity = cursor.getString(cursor.getColumnIndex(FIELD_DISCOUNT_DATE_VALIDITY));
		                item.store_id = cursor.getString(cursor.getColumnIndex(FIELD_STORE_ID));
		                item.store_branch_id = cursor.getString(cursor.getColumnIndex(FIELD_STORE_BRANCH_ID));
		                item.country_id = cursor.getString(cursor.getColumnIndex(FIELD_COUNTRY_ID));
		                // A store id missing from the system store map leaves the store name and key
		                // empty.
		                if (arrayAllStores.containsKey(Integer.valueOf(item.store_id))) {
		                	item.store = arrayAllStores.get(Integer.valueOf(item.store_id)).store_name;
		                	item.store_key = arrayAllStores.get(Integer.valueOf(item.store_id)).store_key_name;
		                }
		                item.date = cursor.getString(cursor.getColumnIndex(FIELD_DATE));
		                // The leading 10 characters, the date part of an SQL datetime, are kept. A
		                // null or shorter date throws and ends the loop with the rows read so far.
		                item.date = item.date.substring(0, 10);
		                arrayListFound.add(item);
		            }while (cursor.moveToNext());
		        }
		    }
		    cursor.close();
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
		finally
		{
			db_Read.close();
			dbSystemHelper.close();
		}
		return arrayListFound;
	}
	
	/**
	 * Matches the code and member_card_id together, so the same code under another member_card_id
	 * counts as absent.
	 */
	public Boolean MemberCardExists(String code, int member_card_id)
	{
		Boolean exists = false;
		SQLiteDatabase db_Read = this.getReadableDatabase();
		try{
		    
			String stringToExecute = "SELECT " + FIELD_ID + " FROM " + TABLE_MEMBER_CARDS;
			stringToExecute += " WHERE " + FIELD_CODE + " = ?";
			stringToExecute += " AND " + FIELD_MEMBER_CARD_ID + " = " + String.valueOf(member_card_id);
			
		    Cursor cursor = db_Read.rawQuery(stringToExecute, new String[] { String.valueOf(code) });
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            exists = true;
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return exists;
	}
	
	/**
	 * Inserts without a duplicate check, using the caller's frequency. updated and created both
	 * get the current time.
	 */
	public int AddMemberCard(String code, String card_holder, String card_title, int member_card_id, int card_type_id, String description, String show_text, int frequency)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {			
			ContentValues values = new ContentValues();
			values.put(FIELD_CODE, code);
			values.put(FIELD_CARD_HOLDER, card_holder);
	        values.put(FIELD_CARD_TITLE, card_title);
	        values.put(FIELD_MEMBER_CARD_ID, member_card_id);
	        values.put(FIELD_CARD_TYPE_ID, card_type_id);
	        values.put(FIELD_DESCRIPTION, description);
	        values.put(FIELD_SHOW_TEXT, show_text);
	        values.put(FIELD_FREQUENCY, frequency);
	        values.put(FIELD_UPDATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
	        values.put(FIELD_CREATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
	        
		    db.insert(TABLE_MEMBER_CARDS, null, values);
		    return 1;
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * An id of 0 or less returns -1 without an update. Otherwise every card field is rewritten and
	 * updated is set to now, while frequency and created stay as they were.
	 */
	public int UpdateMemberCard(int id, String code, String card_holder, String card_title, int member_card_id, int card_type_id, String description, String show_text)
	{
		int rowsUpdated = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			if (id > 0)
			{				
				ContentValues values = new ContentValues();
				values.put(FIELD_CODE, code);
				values.put(FIELD_CARD_HOLDER, card_holder);
		        values.put(FIELD_CARD_TITLE, card_title);
		        values.put(FIELD_MEMBER_CARD_ID, member_card_id);
		        values.put(FIELD_CARD_TYPE_ID, card_type_id);
		        values.put(FIELD_DESCRIPTION, description);
		        values.put(FIELD_SHOW_TEXT, show_text);
		        values.put(FIELD_UPDATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));

			    rowsUpdated = db.update(TABLE_MEMBER_CARDS, values, FIELD_ID + " = ?", 
			    		new String[] { String.valueOf(id) });
			}
		    
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
		finally
		{
			db.close();
		}
		return rowsUpdated;
	}

	/**
	 * Returns 0 when the card is missing, the value is null or the read fails.
	 */
	public int GetMemberCardFrequency(int id)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		int frequency = 0;
		try{
			
			String stringToExecute = "SELECT " + FIELD_FREQUENCY + " FROM " + TABLE_MEMBER_CARDS; 
			stringToExecute += " WHERE " + FIELD_ID + " = '" + String.valueOf(id) + "'";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		    		frequency = (cursor.getString(0) != null ? cursor.getInt(0) : frequency);
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return frequency;
	}
	
	/**
	 * Stores frequency as given. GetAllMemberCards with sort 3 orders cards by this value.
	 */
	public int UpdateMemberCardFrequency(int id, int frequency) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.setLocale(CommonClass.getSloveneLocale());
			ContentValues values = new ContentValues();
			values.put(FIELD_FREQUENCY, frequency);
			return db.update(TABLE_MEMBER_CARDS, values, FIELD_ID + " = ?", 
		    		new String[] { String.valueOf(id) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Ids of 1 or less are never deleted here and return -1. DeleteAllMemberCards, by contrast,
	 * removes every row, including id 1.
	 */
	public int DeleteMemberCard(int id) {
		int rowsDeleted = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			if (id > 1)
			{
				rowsDeleted = db.delete(TABLE_MEMBER_CARDS, FIELD_ID + " = ?", new String[] { String.valueOf(id) });
			}
		    
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
		finally
		{
			db.close();
		}
		return rowsDeleted;
	}
	
	/**
	 * Removes every card without the id limit that DeleteMemberCard applies. Returns the count, or
	 * -1.
	 */
	public int DeleteAllMemberCards() {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			return db.delete(TABLE_MEMBER_CARDS, null, null);
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Returns a new, unfilled MemberCardObject rather than null when no row has that id or the
	 * read fails. frequency is not read.
	 */
	public MemberCardObject GetMemberCardByID(int id)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		MemberCardObject item = new MemberCardObject();
		try{
		    db_Read.setLocale(CommonClass.getSloveneLocale());
		    
		    String stringToExecute = "SELECT " + FIELD_ID + ", " + FIELD_CODE + ", " + FIELD_CARD_HOLDER + ", " +
		 			FIELD_CARD_TITLE + ", " + FIELD_MEMBER_CARD_ID + ", " + FIELD_CARD_TYPE_ID + ", " +
		 			FIELD_DESCRIPTION + ", " + FIELD_SHOW_TEXT;
		    stringToExecute += " FROM " + TABLE_MEMBER_CARDS;
		    
		    stringToExecute += " WHERE " + FIELD_ID + " = " + String.valueOf(id);
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            item.id = Integer.parseInt(cursor.getString(0));
		        	item.card_code = cursor.getString(cursor.getColumnIndex(FIELD_CODE));
		        	item.card_holder = cursor.getString(cursor.getColumnIndex(FIELD_CARD_HOLDER));
		        	item.card_title = cursor.getString(cursor.getColumnIndex(FIELD_CARD_TITLE));
		        	item.member_card_id = cursor.getInt(cursor.getColumnIndex(FIELD_MEMBER_CARD_ID));
		        	item.card_type_id = cursor.getInt(cursor.getColumnIndex(FIELD_CARD_TYPE_ID));
		        	item.description = cursor.getString(cursor.getColumnIndex(FIELD_DESCRIPTION));
		        	item.show_text = cursor.getString(cursor.getColumnIndex(FIELD_SHOW_TEXT));

		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return item;
	}
	
	/**
	 * sort 0 orders by title, then holder; 1 orders by holder, then title, with a header row per
	 * holder; 2 puts the newest created first; 3 puts the most frequent first. Other values keep
	 * SQLite's order.
	 */
	public ArrayList<MemberCardObject> GetAllMemberCards(int sort)
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		MemberCardObject item;
	    ArrayList<MemberCardObject> arrayListFound = new ArrayList<MemberCardObject>();
	    try{
		    db_Read.setLocale(CommonClass.getSloveneLocale());
		    
		    String stringToExecute = "SELECT " + FIELD_ID + ", " + FIELD_CODE + ", " + FIELD_CARD_HOLDER + ", " +
		 			FIELD_CARD_TITLE + ", " + FIELD_MEMBER_CARD_ID + ", " + FIELD_CARD_TYPE_ID + ", " +
		 			FIELD_DESCRIPTION + ", " + FIELD_SHOW_TEXT + ", " + FIELD_FREQUENCY;
		    stringToExecute += " FROM " + TABLE_MEMBER_CARDS;
		    
		    if (sort==0)
			{
			    stringToExecute += " ORDER BY " + FIELD_CARD_TITLE + " COLLATE LOCALIZED ASC, " + FIELD_CARD_HOLDER + " COLLATE LOCALIZED ASC ";
			}
		    else if (sort==1)
			{
			    stringToExecute += " ORDER BY " + FIELD_CARD_HOLDER + " COLLATE LOCALIZED ASC, " + FIELD_CARD_TITLE + " COLLATE LOCALIZED ASC ";
			}
		    else if (sort==2)
			{
			    stringToExecute += " ORDER BY " + FIELD_CREATED + " DESC ";
			}
		    else if (sort==3)
			{
			    stringToExecute += " ORDER BY " + FIELD_FREQUENCY + " DESC ";
			}
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    
		    if (cursor.getCount() > 0) {
		        if (cursor.moveToFirst()) {
		        	String header = "";
		            do { 
		            	item = new MemberCardObject();
		                
		                item.id = Integer.parseInt(cursor.getString(0));
		            	item.card_code = cursor.getString(cursor.getColumnIndex(FIELD_CODE));
		            	item.card_holder = cursor.getString(cursor.getColumnIndex(FIELD_CARD_HOLDER));
		            	item.card_title = cursor.getString(cursor.getColumnIndex(FIELD_CARD_TITLE));
		            	item.member_card_id = cursor.getInt(cursor.getColumnIndex(FIELD_MEMBER_CARD_ID));
		            	item.card_type_id = cursor.getInt(cursor.getColumnIndex(FIELD_CARD_TYPE_ID));
		            	item.description = cursor.getString(cursor.getColumnIndex(FIELD_DESCRIPTION));
		            	item.show_text = cursor.getString(cursor.getColumnIndex(FIELD_SHOW_TEXT));
		            	item.frequency = cursor.getInt(cursor.getColumnIndex(FIELD_FREQUENCY));
		            	
		            	if (sort==1)
		            	{
		            		// header starts as "", so cards with an empty holder placed first get
		            		// no header. For example, holders "A", "A", "B" give the rows: header
		            		// A, card, card, header B, card.
		            		if (!header.equals(item.card_holder)) {
		            			header = item.card_holder;
		            			
		            			MemberCardObject header_item = new MemberCardObject();
	  			    	        header_item.isHeader = true;
	  			    	        header_item.card_holder = header;
	  			    	        arrayListFound.add(header_item);
		            		}
		            	}
		            	
		                arrayListFound.add(item);
		            }while (cursor.moveToNext());
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return arrayListFound;
	}
	
	/**
	 * For each incoming discount, updateType 1 inserts the article, 2 updates its name, unknown
	 * and ignore values, and any other value leaves the article alone. Then any price row with the
	 * same barcode, store and discount is deleted and the new row inserted, so a discount sent
	 * again replaces its old row. An exception rolls back everything and returns -1.
	 */
	public int AddDiscountsBulk(List<DiscountPriceJSON> prices)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			for (DiscountPriceJSON price : prices) {

				//Added
				if (price.updateType == 1) {
					ContentValues values = new ContentValues();
					values.put(FIELD_BARCODE, price.barcode);
					values.put(FIELD_NAME, price.name);
					values.put(FIELD_UNKNOWN, 0);
					values.put(FIELD_FREQUENCY, 0);
					// The boolean isUserIgnored is stored as 1 or 0, the values that IgnoredExists
					// and GetAllIgnored test against.
					values.put(FIELD_IGNORE, price.isUserIgnored ? 1 : 0);
					values.put(FIELD_CREATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
					values.put(FIELD_UPDATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));

					db.insert(TABLE_ARTICLE, null, values);
				} else if (price.updateType == 2) {
					ContentValues values = new ContentValues();
					values.put(FIELD_NAME, price.name);
					values.put(FIELD_UNKNOWN, 0);
					values.put(FIELD_IGNORE, price.isUserIgnored ? 1 : 0);
					values.put(FIELD_UPDATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));

					db.update(TABLE_ARTICLE, values, FIELD_BARCODE + " = ?",
							new String[]{String.valueOf(price.barcode)});
				}

				//Add discount
				db.delete(TABLE_PRICES, FIELD_BARCODE + " = ? AND " + FIELD_STORE_ID + " = ? AND " + FIELD_DISCOUNT + " = ? ",
						new String[]{price.barcode, String.valueOf(price.storeID), String.valueOf(price.discount)});

				ContentValues values = new ContentValues();
				values.put(FIELD_BARCODE, price.barcode);
				values.put(FIELD_STORE_ID, price.storeID);
				values.put(FIELD_STORE_BRANCH_ID, 0);
				values.put(FIELD_COUNTRY_ID, price.countryID);
				values.put(FIELD_PRICE, price.price);
				values.put(FIELD_DATE, price.date);
				values.put(FIELD_DISCOUNT, price.discount);
				values.put(FIELD_DISCOUNT_DATE_VALIDITY, price.discountDateValidity);

				db.insert(TABLE_PRICES, null, values);
			}
			db.setTransactionSuccessful();
			return 1;
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally
		{
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * updateType works as in AddDiscountsBulk, but without the ignore value. Then every price row
	 * of the barcode with store_id below 10000 is deleted and the article's prices inserted. An
	 * article with null or empty prices ends with no rows below that store id.
	 */
	public int AddMultiBulk(List<MultiArticleJSON> articlesJSON)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		int rowsDeleted = -1;
		try {
			for (MultiArticleJSON article : articlesJSON) {

				//Added
				if (article.updateType == 1) {
					ContentValues values = new ContentValues();
					values.put(FIELD_BARCODE, article.barcode);
					values.put(FIELD_NAME, article.name);
					values.put(FIELD_UNKNOWN, 0);
					values.put(FIELD_FREQUENCY, 0);
					values.put(FIELD_CREATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));
					values.put(FIELD_UPDATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));

					db.insert(TABLE_ARTICLE, null, values);
				} else if (article.updateType == 2) {
					ContentValues values = new ContentValues();
					values.put(FIELD_NAME, article.name);
					values.put(FIELD_UNKNOWN, 0);
					values.put(FIELD_UPDATED, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat));

					db.update(TABLE_ARTICLE, values, FIELD_BARCODE + " = ?",
							new String[]{String.valueOf(article.barcode)});
				}

				rowsDeleted = db.delete(TABLE_PRICES, FIELD_BARCODE + " = ? AND " + FIELD_STORE_ID + " < ? ",
						new String[]{article.barcode, String.valueOf(10000)});

				//Add prices
				if (article.prices !=null && article.prices.size() > 0) {
					for (PriceJSON price : article.prices) {
						ContentValues values = new ContentValues();
						values.put(FIELD_BARCODE, article.barcode);
						values.put(FIELD_STORE_ID, price.storeID);
						values.put(FIELD_STORE_BRANCH_ID, 0);
						values.put(FIELD_COUNTRY_ID, price.countryID);
						values.put(FIELD_PRICE, price.price);
						values.put(FIELD_DATE, price.date);
						values.put(FIELD_DISCOUNT, price.discount);
						values.put(FIELD_DISCOUNT_DATE_VALIDITY, price.discountDateValidity);

						db.insert(TABLE_PRICES, null, values);
					}
				}
			}
			db.setTransactionSuccessful();
			return 1;
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			// On an exception the transaction rolls back, and the result is rowsDeleted: -1 if no
			// delete ran, else the count from the last delete, which the rollback has undone.
			return rowsDeleted;
		}
		finally
		{
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * True only when the article exists and its ignore value is exactly 1. A missing article or
	 * any other value gives false.
	 */
	public Boolean IgnoredExists(String barcode)
	{
		Boolean exists = false;
		SQLiteDatabase db_Read = this.getReadableDatabase();
		try{
		    
			String stringToExecute = "SELECT " + FIELD_BARCODE + " FROM " + TABLE_ARTICLE;
			stringToExecute += " WHERE " + FIELD_BARCODE + " = ? ";
			stringToExecute += "AND " + FIELD_IGNORE + " = 1 ";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, new String[] { String.valueOf(barcode) });
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            exists = true;
		        }
		    }
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return exists;
	}
	
	/**
	 * Only existing article rows are flagged. An unknown barcode returns 0 and creates no row.
	 */
	public int SetIgnore(String barcode) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_IGNORE, 1);
			return db.update(TABLE_ARTICLE, values, FIELD_BARCODE + " = ?", 
		    		new String[] { String.valueOf(barcode) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Clears the flag to 0 on the article with that barcode. Returns the rows changed, 0 for an
	 * unknown barcode, or -1.
	 */
	public int DeleteIgnore(String barcode) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_IGNORE, 0);
			return db.update(TABLE_ARTICLE, values, FIELD_BARCODE + " = ?", 
		    		new String[] { String.valueOf(barcode) });
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Flags each listed barcode inside one transaction. Barcodes without an article row match
	 * nothing in the update and are not inserted. An exception rolls back all the flags and
	 * returns -1.
	 */
	public int InsertIgnoredBulk(List<IgnoredJSONObject> ignoredsJSON)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			for (IgnoredJSONObject ignore : ignoredsJSON)
			{
				ContentValues values = new ContentValues();
				values.put(FIELD_IGNORE, 1);
				db.update(TABLE_ARTICLE, values, FIELD_BARCODE + " = ?", 
			    		new String[] { String.valueOf(ignore.Barcode) });
			}
			db.setTransactionSuccessful();
			return 1;
		}catch(Exception ex){
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		    return -1;
		}
		finally
		{
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Sets ignore to 0 on every article and returns the number of rows changed, or -1.
	 */
	public int DeleteAllIgnored()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_IGNORE, 0);
			return db.update(TABLE_ARTICLE, values, null, 
		    		null);
		} catch(Exception ex) {
			CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			return -1;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Lists the articles whose ignore equals 1, sorted by name with locale collation. Only name
	 * and barcode are filled.
	 */
	public ArrayList<SimpleArticleObject> GetAllIgnored()
	{
		SQLiteDatabase db_Read = this.getReadableDatabase();
		SimpleArticleObject item;
	    ArrayList<SimpleArticleObject> arrayListFound = new ArrayList<SimpleArticleObject>();
	    try{
		    db_Read.setLocale(CommonClass.getSloveneLocale());
		    String stringToExecute = "SELECT " + TABLE_ARTICLE + "." + FIELD_BARCODE + ", " + TABLE_ARTICLE + "." + FIELD_NAME;
		    stringToExecute += " FROM " + TABLE_ARTICLE + " ";
		    stringToExecute += " WHERE " + TABLE_ARTICLE + "." + FIELD_IGNORE + " = 1 ";
		    stringToExecute += " ORDER BY " + TABLE_ARTICLE + "." + FIELD_NAME + " COLLATE LOCALIZED ";
		    
		    Cursor cursor = db_Read.rawQuery(stringToExecute, null);
		    
		    if (cursor.getCount() > 0) {
		    	if (cursor.moveToFirst()) {
		            do {
		            	item = new SimpleArticleObject();
		                
		            	item.name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
		            	item.barcode = cursor.getString(cursor.getColumnIndex(FIELD_BARCODE));
		            	
		                arrayListFound.add(item);
		            }while (cursor.moveToNext());
		        }
		    }
		    
		    cursor.close();
	    }catch(Exception ex){
	    	CommonClass.LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
	    }
	    finally
	    {
	    	db_Read.close();
	    }
	    return arrayListFound;
	}
}
