/*
 * Wraps a prebuilt SQLite file, system.db3, that ships in the app assets, and reads and edits its
 * stores, countries, discounts, card types and member cards. createDataBase is meant to run before
 * the query methods: it copies the asset when no readable file exists, and otherwise opens the
 * file for writing so that onUpgrade can copy the asset again when DATABASE_VERSION has risen.
 * Each query or write method gets a connection from the helper, runs one statement, and closes it
 * in finally, so every call reopens the file. Failures are logged through CommonClass.LogFunction
 * and come back as a default value: -1, 0, an empty string or an empty collection.
 */
package com.raldadex.ScanIt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * onCreate is empty, so tables exist only because the asset copy supplies them; the helper itself
 * never builds a schema.
 */
public class DatabaseSystemClass extends SQLiteOpenHelper {
		 
        /**
         * Read once, when the class is loaded, and joined directly to DB_NAME, so it must end with
         * a path separator for the result to name a file inside that folder.
         */
        private static String DB_PATH = CommonClass.databasePath;
        /**
         * One name serves as the asset to copy, the helper's database name and the target file
         * name.
         */
        private static String DB_NAME = "system.db3";
        /**
         * Set only by openDataBase and closed only in close(); the query methods below use the
         * helper's own connection instead.
         */
        private SQLiteDatabase myDataBase; 
        private final Context myContext;
        /**
         * When a device's file holds a lower version, the helper calls onUpgrade, which replaces
         * the whole file with the asset, including rows written by the Add and Update methods.
         */
        public static final int DATABASE_VERSION = 16;
        
        private static final String TABLE_STORE = "store";
        /**
         * The id, name and disabled column names are shared by every table this class reads.
         */
        private static final String FIELD_ID = "id";
        private static final String FIELD_NAME = "name";
        private static final String FIELD_KEY_NAME = "key_name";
        private static final String FIELD_FREQUENCY = "frequency";
        private static final String FIELD_COUNTRY_ID = "country_id";
        private static final String FIELD_DISABLED = "disabled";
        
        private static final String TABLE_COUNTRY = "country";
        private static final String FIELD_NAME_EN = "name_en";
        
        private static final String TABLE_DISCOUNT = "discount";
        
        private static final String TABLE_CARD_TYPE = "card_type";
        private static final String TABLE_MEMBER_CARDS = "member_cards";
        /**
         * Column of member_cards that GetAllMemberCardsStore joins to card_type.id.
         */
        private static final String FIELD_CARD_TYPE_ID = "card_type_id";
        /**
         * Constructor
         * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
         */
        public DatabaseSystemClass(Context context) {
        	 
    		// The null factory gives default cursors; nothing is opened until getReadableDatabase
    		// or getWritableDatabase is called.
    		super(context, DB_NAME, null, DATABASE_VERSION);
            this.myContext = context;
        }	
     
      /**
       * Creates a empty database on the system and rewrites it with your own database.
       * */
      public void createDataBase() throws IOException{
     
    	// A file that exists but fails to open counts as missing here, so it takes the copy
    	// branch.
    	boolean dbExist = checkDataBase();
    	if(dbExist){
    		// Opening for writing lets the helper compare the stored version with DATABASE_VERSION
    		// and run onUpgrade when it is lower; closing it makes the next call open the file
    		// that onUpgrade may have copied.
    		this.getWritableDatabase().close();
    	}else{
    		// The helper creates its database and closes it before the asset copy is written over
    		// DB_PATH + DB_NAME, so no connection stays on the replaced file.
    		this.getReadableDatabase().close();
    		// copyDataBase catches its own errors, so this handler only sees what escapes that
    		// method.
    		try {
    			copyDataBase();
    		} catch (Exception e) {
    			// The logged method name comes from the top frame of the exception, which may be a
    			// library method rather than this one; the same pattern is used throughout the
    			// class.
    			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    		} 
        }
    }
     
      /**
       * Check if the database already exist to avoid re-copying the file each time you open the application.
       * @return true if it exists, false if it doesn't
       */
      private boolean checkDataBase(){
    	  // Stays null unless a real open succeeds, and the return value depends only on that.
    	  SQLiteDatabase checkDB = null;
     
    	  try{
    		  String myPath = DB_PATH + DB_NAME;
    		  File db_file = new File(myPath);
    		  // A read-only open of a missing file would throw, so existence is checked first and
    		  // absence is not logged as an error.
    		  if (db_file.exists()) {
    			  // Opening, not just finding the file, shows it is a readable SQLite database.
    			  checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    		  }
    	  }
    	  catch(Exception e){
    		  CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	  }
    	  if(checkDB != null){
    		  // Closed at once so the check leaves no connection on a file that may be replaced
    		  // next.
    		  checkDB.close();
    	  }
    	  // true only when the open above succeeded.
    	  return checkDB == null ? false : true;
      }
     
      /**
       * Copies your database from your local assets-folder to the just created empty database in the
       * system folder, from where it can be accessed and handled.
       * This is done by transferring bytestream.
       * */
      private void copyDataBase() throws IOException{
    	  // Any failure is logged and not rethrown, so createDataBase and onUpgrade get no signal
    	  // that the copy did not finish.
    	  try{
	    	   // Path to the just created empty db
	    	   String outFileName = DB_PATH + DB_NAME;
	    	   // Same path that checkDataBase and openDataBase use, so a later check finds this
	    	   // copy.
	    	   File db_file = new File(outFileName);
	    	   // The old file is removed first, with its journal and write-ahead log, so the copy
	    	   // starts from an empty file and SQLite applies neither to it.
	    	   if (db_file.exists()) {
	    		   // deleteDatabase removes the file together with its -journal, -shm and -wal
	    		   // companions.
	    		   SQLiteDatabase.deleteDatabase(db_file);
	    	   }
	    	   //Open your local db as the input stream
	    	   InputStream myInput = myContext.getAssets().open(DB_NAME);
	    	   //Open the empty db as the output stream
	    	   OutputStream myOutput = new FileOutputStream(outFileName);
	    	   //transfer bytes from the inputfile to the outputfile
	    	   byte[] buffer = new byte[1024];
	    	   int length;
	    	   while ((length = myInput.read(buffer))>0){
	    		   // Writes only the bytes actually read, so a short final chunk is not padded.
	    		   myOutput.write(buffer, 0, length);
	    	   }
	    	   //Close the streams
	    	   myOutput.flush();
	    	   myOutput.close();
	    	   myInput.close();
    	   }
    	   catch (Exception e) {
    		   CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	   }
      }
     
      /**
       * Opens a read-only handle into myDataBase when the file exists; if it is missing, the field
       * keeps its old value and nothing is logged.
       */
      public void openDataBase() throws SQLException{
    	  try {
	    	  String myPath = DB_PATH + DB_NAME;
	    	  File db_file = new File(myPath);
    		  if (db_file.exists()) {
    			  myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    		  }
    	  }
    	  catch (Exception e) {
    		  CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    	  }
      }
     
      @Override
	public synchronized void close() {
    	  // myDataBase is closed before the helper's own connection, so both handles are released.
    	  if(myDataBase != null)
    		  myDataBase.close();
    	  super.close();
      }
      
      /**
       * Left empty because the schema and rows come from the asset copy that createDataBase
       * writes.
       */
      @Override
	public void onCreate(SQLiteDatabase db) {
     
      }
 
      /**
       * Invoked by the helper while it opens the database, when the stored version is below
       * DATABASE_VERSION.
       */
      @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      	// A lower DATABASE_VERSION than the stored one goes to the helper's onDowngrade instead,
      	// which by default throws.
      	if (newVersion > oldVersion) {
    		try {
    			copyDataBase();
    		} catch (Exception e) {
    			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
    		}
    	}
      }

    /**
     * Returns the store's name, or "" when ID is 0 or negative, no row matches, the name is NULL
     * or the query fails.
     */
    public String GetStoreNameByID(int ID) {
        String result = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // IDs of 0 or below skip the query entirely, but the connection is still opened and
            // closed.
            if(ID>0) {
                try{
                    // The ID is passed as a bound argument, not joined into the SQL text.
                    cursor = db.query(TABLE_STORE, new String[]{FIELD_NAME}, FIELD_ID +" = ?",
                            new String[]{String.valueOf(ID)}, null, null, null);
                    if(cursor.getCount()>0) {
                        if(cursor.moveToFirst()) {
                            // A NULL name leaves result as "", so callers never receive null.
                            if(cursor.getString(0)!=null) {
                                result = cursor.getString(0);
                            }
                        }
                    }
                    cursor.close();
                } catch (Exception ex) {
                    CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
                }
            }
        } finally {
            // Closing here closes the helper's shared connection; the next method call opens a new
            // one.
            db.close();
        }
        return result;
    }

    // Adding new store
    public int AddStore(int ID, String Name, String KeyName, int Disabled, int Frequency) {
        // Returns -1 without touching the table when ID is 0 or negative, and -1 when the row is
        // not added.
        SQLiteDatabase db = this.getWritableDatabase();
        // Becomes 1 only after a successful insert.
        int result = -1;
        try {
            if(ID>0) {
                try {
                    ContentValues values = new ContentValues();
                    values.put(FIELD_ID, ID);
                    // Every store added here gets country_id 204, whatever its name.
                    values.put(FIELD_COUNTRY_ID, 204);
                    values.put(FIELD_KEY_NAME, KeyName);
                    values.put(FIELD_NAME, Name);
                    values.put(FIELD_DISABLED, Disabled);
                    values.put(FIELD_FREQUENCY, Frequency);
                    // Inserting Row; insert returns -1 when the row is not added, as for an ID
                    // already taken.
                    if (db.insert(TABLE_STORE, null, values) != -1) result = 1;
                } catch (Exception e) {
                    CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
                }
            }
        } finally {
            db.close();
        }
        return result;
    }

    // Update existing store
    public int UpdateStore(int ID, String Name, String KeyName, int Disabled, int Frequency) {
        // Returns the number of rows changed, 0 when no store has this ID and 1 for a single
        // match, or -1 when an exception is thrown; frequency is overwritten together with the
        // other fields.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(FIELD_NAME, Name);
            values.put(FIELD_KEY_NAME, KeyName);
            values.put(FIELD_DISABLED, Disabled);
            values.put(FIELD_FREQUENCY, Frequency);
            // updating row
            return db.update(TABLE_STORE, values, FIELD_ID + " = ?",
                    new String[]{String.valueOf(ID)});
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        } finally {
            db.close();
        }
        // Reached only after an exception, since the try block returns directly.
        return -1;
    }

    /**
     * Returns the stored frequency, or 0 when the store is missing, its frequency is NULL or the
     * query fails.
     */
    public int GetStoreFrequency(int ID) {
        int result = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try{
            // ID is an int, so the text joined into this query holds only digits and an optional
            // minus sign.
            String SQL_query = "SELECT " + FIELD_FREQUENCY + " FROM " + TABLE_STORE + " WHERE " + FIELD_ID + " = '" + ID + "'";
            cursor = db.rawQuery(SQL_query, null);
            if(cursor.getCount()>0) {
                if(cursor.moveToFirst()) {
                    // Checking for NULL first keeps a NULL frequency at the default 0.
                    if(cursor.getString(0)!=null) {
                        result = cursor.getInt(0);
                    }
                }
            }
            cursor.close();
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Same return rules as UpdateStore: rows changed, or -1 on an exception.
     */
    public int UpdateStoreFrequency(int ID, int frequency) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.setLocale(CommonClass.getSloveneLocale());

            ContentValues values = new ContentValues();
            // Only frequency is written; name, key name and disabled keep their stored values.
            values.put(FIELD_FREQUENCY, frequency);
            return db.update(TABLE_STORE, values, FIELD_ID + " = ?",
                    new String[]{String.valueOf(ID)});
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        } finally {
            db.close();
        }
        return -1;
    }

    /**
     * Returns the id of the first store whose name matches Name ignoring case, or -1 when none
     * match; a null Name throws inside the try, is logged, and also gives -1.
     */
    public int StoreExists(String Name) {
        int result = -1;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try{
            try {
                db.setLocale(CommonClass.getSloveneLocale());
                String SearchStoreName = Name.toLowerCase();
                // SQLite's NOCASE folds only ASCII letters, so the names are compared here, where
                // letters such as Č and č also match.
                cursor = db.query(TABLE_STORE, new String[]{FIELD_ID, FIELD_NAME}, null, null, null, null, null);
                // Stops at the first match; for example, with Name "čaj" a stored "Čaj" matches,
                // and when two rows share a name, the first one the unordered query returns wins.
                while (result == -1 && cursor.moveToNext()) {
                    if (SearchStoreName.equalsIgnoreCase(cursor.getString(1))) {
                        // Column 0 is the id, as listed in the projection.
                        result = cursor.getInt(0);
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Gives an id for a new row that is at least 10000 and one above the largest id, or 0 when the
     * query fails.
     */
    public int GetMaxIDStore() {
        // MAX(id+1) is already the next id; on an empty table MAX returns NULL, which getInt reads
        // as 0.
        String selectQuery = "SELECT MAX(" + FIELD_ID + "+1) AS max_id FROM " + TABLE_STORE;
        int Max_id = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            try {
                db.setLocale(CommonClass.getSloveneLocale());
                cursor = db.rawQuery(selectQuery, null);
                if (cursor.getCount()>0) {
                    if(cursor.moveToFirst()) {
                        Max_id = cursor.getInt(0);
                        // Keeps new ids at or above 10000, apart from the ids below 10000 that
                        // GetLastStoreID reports; for example, a largest id of 57 gives 58, raised
                        // to 10000, while 10041 gives 10042.
                        if(Max_id<10000) Max_id = 10000;
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }
        } finally {
            db.close();
        }
        return Max_id;
    }

    /**
     * Returns the largest store id below 10000, or 0 when there is none, since MAX gives NULL and
     * getInt reads it as 0, or when the query fails.
     */
    public int GetLastStoreID() {
        // For example, ids 12, 57 and 10003 give 57.
        String selectQuery = "SELECT MAX(" + FIELD_ID + ") AS max_id FROM " + TABLE_STORE + " WHERE " + FIELD_ID + " < 10000";
        int Max_id = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            db.setLocale(CommonClass.getSloveneLocale());
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount()>0) {
                if(cursor.moveToFirst()) {
                    Max_id = cursor.getInt(0);
                }
            }
            cursor.close();
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        } finally {
            db.close();
        }
        return Max_id;
    }

    /**
     * Returns id to name in query order, which LinkedHashMap keeps; management mode includes
     * disabled stores.
     */
    public LinkedHashMap<Integer, String> GetAllStores(boolean isManagementMode, boolean isSortByFrequency) {
        LinkedHashMap<Integer, String> storesList = new LinkedHashMap<Integer, String>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // COLLATE LOCALIZED sorts by the database locale, so the locale is set before the
            // query runs.
            db.setLocale(CommonClass.getSloveneLocale());
            String selectQuery = "SELECT " + FIELD_ID + ", " + FIELD_NAME;
            selectQuery += " FROM " + TABLE_STORE;
            // Outside management mode, only rows with disabled = 0 are listed.
            selectQuery += isManagementMode ? "" :" WHERE " + FIELD_DISABLED + " = 0 ";
            if(isSortByFrequency) {
                // With frequency sorting, a store with frequency 9 comes before one with 3, and
                // equal frequencies fall back to name order.
                selectQuery += " ORDER BY " + FIELD_FREQUENCY + " DESC, " + FIELD_NAME + " COLLATE LOCALIZED ";
            } else {
                selectQuery += " ORDER BY " + FIELD_NAME + " COLLATE LOCALIZED ";
            }
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount()>0) {
                if (cursor.moveToFirst()) {
                    do {
                        // The id is read as text and parsed, so a NULL or non-numeric id throws,
                        // is logged, and ends the list early.
                        int store_id = Integer.parseInt(cursor.getString(0));
                        // The name is found by column name rather than position.
                        String store_name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
                        storesList.put(store_id, store_name);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        } finally {
            db.close();
        }
        return storesList;
    }

    /**
     * sort 0 lists every store, disabled ones included, by id; any other value lists only enabled
     * stores by key_name in locale order.
     */
    public HashMap<Integer, StoreObject> GetAllStoresListMap(int sort) {
        HashMap<Integer, StoreObject> storesList = new HashMap<Integer, StoreObject>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            db.setLocale(CommonClass.getSloveneLocale());
            String selectQuery;
            if(sort==0) {
                selectQuery = "SELECT " + FIELD_ID + ", " + FIELD_NAME + ", " + FIELD_KEY_NAME + ", " + FIELD_FREQUENCY +
                        " FROM " + TABLE_STORE +
                        " ORDER BY " + FIELD_ID + " ASC";
            } else {
                selectQuery = "SELECT " + FIELD_ID + ", " + FIELD_NAME + ", " + FIELD_KEY_NAME + ", " + FIELD_FREQUENCY +
                        " FROM " + TABLE_STORE +
                        " WHERE " + FIELD_DISABLED + " = 0" +
                        " ORDER BY " + FIELD_KEY_NAME + " COLLATE LOCALIZED ";
            }
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount()>0) {
                if (cursor.moveToFirst()) {
                    do {
                        StoreObject store = new StoreObject();
                        // Each StoreObject is keyed by its id, so a later row with the same id
                        // would replace an earlier one.
                        store.store_id = Integer.parseInt(cursor.getString(0));
                        store.store_key_name = cursor.getString(cursor.getColumnIndex(FIELD_KEY_NAME));
                        store.store_name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
                        storesList.put(store.store_id, store);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        } finally {
            db.close();
        }
        return storesList;
    }

    /**
     * Returns id to name for discounts with disabled = 0.
     */
    public HashMap<Integer, String> GetAllDiscounts() {
        HashMap<Integer, String> discountsList = new HashMap<Integer, String>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            db.setLocale(CommonClass.getSloveneLocale());
            String selectQuery = "SELECT " + FIELD_ID + ", " + FIELD_NAME;
            selectQuery += " FROM " + TABLE_DISCOUNT;
            selectQuery += " WHERE " + FIELD_DISABLED + " = 0 ";
            selectQuery += " ORDER BY " + FIELD_NAME + " COLLATE LOCALIZED ";

            cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount()>0) {
                if (cursor.moveToFirst()) {
                    do {
                        int discount_id = Integer.parseInt(cursor.getString(0));
                        String discount_name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
                        discountsList.put(discount_id, discount_name);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        } finally {
            db.close();
        }
        return discountsList;
    }

    // Adding new country
    public int AddCountry(int ID, String Name, String KeyName, int Disabled) {
        // Same rules as AddStore: -1 for an ID of 0 or less or a row not added, otherwise 1. No
        // country_id is written here.
        SQLiteDatabase db = this.getWritableDatabase();
        int result = -1;
        try {
            if(ID>0) {
                try {
                    ContentValues values = new ContentValues();
                    values.put(FIELD_ID, ID);
                    values.put(FIELD_KEY_NAME, KeyName);
                    values.put(FIELD_NAME, Name);
                    values.put(FIELD_DISABLED, Disabled);
                    // Inserting Row
                    if (db.insert(TABLE_COUNTRY, null, values) != -1) result = 1;
                } catch (Exception e) {
                    CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
                }
            }
        } finally {
            db.close();
        }
        return result;
    }

    // Update existing country
    public int UpdateCountry(int ID, String Name, String KeyName, int Disabled) {
        // Returns rows changed, 0 when the ID is unknown, or -1 on an exception.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(FIELD_NAME, Name);
            values.put(FIELD_KEY_NAME, KeyName);
            values.put(FIELD_DISABLED , Disabled);
            // updating row
            return db.update(TABLE_COUNTRY, values, FIELD_ID + " = ?",
                    new String[]{String.valueOf(ID)});
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        } finally {
            db.close();
        }
        return -1;
    }

    /**
     * Returns id to local-language name for enabled countries.
     */
    public HashMap<Integer, String> GetAllCountries() {
        HashMap<Integer, String> countriesList = new HashMap<Integer, String>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            db.setLocale(CommonClass.getSloveneLocale());
            String selectQuery = "SELECT " + FIELD_ID + ", " + FIELD_NAME + ", " + FIELD_NAME_EN;
            selectQuery += " FROM " + TABLE_COUNTRY + " WHERE " + FIELD_DISABLED + " = 0";
            selectQuery += " ORDER BY " + FIELD_NAME + " COLLATE LOCALIZED ";
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount()>0) {
                if (cursor.moveToFirst()) {
                    do {
                        int country_id = Integer.parseInt(cursor.getString(0));
                        String country_name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
                        countriesList.put(country_id, country_name);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        } finally {
            db.close();
        }
        return countriesList;
    }

    /**
     * Returns the largest member card id, counting disabled cards and ids of 1 or less, or 0 when
     * the table is empty or the query fails.
     */
    public int GetLastMemberCardID() {
        String selectQuery = "SELECT MAX(" + FIELD_ID + ") AS max_id FROM " + TABLE_MEMBER_CARDS;
        int Max_id = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            db.setLocale(CommonClass.getSloveneLocale());
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount()>0) {
                if(cursor.moveToFirst()) {
                    Max_id = cursor.getInt(0);
                }
            }
            cursor.close();
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        } finally {
            db.close();
        }
        return Max_id;
    }

    /**
     * Returns enabled member cards keyed by id, leaving out ids 0 and 1 and below because of the
     * id > 1 filter.
     */
    public HashMap<Integer, MemberCardStoreObject> GetAllMemberCards() {
        HashMap<Integer, MemberCardStoreObject> memberCardsList = new HashMap<Integer, MemberCardStoreObject>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            db.setLocale(CommonClass.getSloveneLocale());
            String selectQuery = "SELECT " + FIELD_ID + ", " + FIELD_NAME + ", " + FIELD_KEY_NAME;
            selectQuery += " FROM " + TABLE_MEMBER_CARDS;
            selectQuery += " WHERE (" + FIELD_DISABLED + " = 0) AND (" + FIELD_ID + " > 1)";
            selectQuery += " ORDER BY " + FIELD_NAME + " COLLATE LOCALIZED ";
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount()>0) {
                if (cursor.moveToFirst()) {
                    do {
                        MemberCardStoreObject memberCard = new MemberCardStoreObject();
                        memberCard.id = Integer.parseInt(cursor.getString(0));
                        memberCard.name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
                        memberCard.key_name = cursor.getString(cursor.getColumnIndex(FIELD_KEY_NAME));
                        // Parses the same column 0 value already stored in memberCard.id.
                        memberCardsList.put(Integer.parseInt(cursor.getString(0)), memberCard);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        } finally {
            db.close();
        }
        return memberCardsList;
    }

    /**
     * Returns enabled cards with id above 1 as a list that keeps the query's name order, each with
     * its card type id and name.
     */
    public ArrayList<MemberCardStoreObject> GetAllMemberCardsStore() {
        ArrayList<MemberCardStoreObject> memberCardsList = new ArrayList<MemberCardStoreObject>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            db.setLocale(CommonClass.getSloveneLocale());
            // The alias gives the type's name its own column label, so getColumnIndex(FIELD_NAME)
            // finds only the card's name.
            String selectQuery = "SELECT c." + FIELD_ID + ", c." + FIELD_NAME + ", c." + FIELD_KEY_NAME + ", c." + FIELD_CARD_TYPE_ID + ", t." + FIELD_NAME + " AS card_type_name";
            selectQuery += " FROM " + TABLE_MEMBER_CARDS + " c ";
            // LEFT JOIN keeps cards whose card_type_id matches no card_type row; for those,
            // card_type_name is NULL.
            selectQuery += " LEFT JOIN " + TABLE_CARD_TYPE + " t ON c." + FIELD_CARD_TYPE_ID + " =  t." + FIELD_ID;
            selectQuery += " WHERE (c." + FIELD_DISABLED + " = 0) AND (c." + FIELD_ID + " > 1) ";
            selectQuery += " ORDER BY c." + FIELD_NAME + " COLLATE LOCALIZED ";
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount()>0) {
                if (cursor.moveToFirst()) {
                    do {
                        MemberCardStoreObject memberCard = new MemberCardStoreObject();
                        memberCard.id = Integer.parseInt(cursor.getString(0));
                        memberCard.name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
                        memberCard.key_name = cursor.getString(cursor.getColumnIndex(FIELD_KEY_NAME));
                        // A NULL card_type_id is read as 0 by getInt.
                        memberCard.card_type_id = cursor.getInt(cursor.getColumnIndex(FIELD_CARD_TYPE_ID));
                        memberCard.card_type_name = cursor.getString(cursor.getColumnIndex("card_type_name"));
                        memberCardsList.add(memberCard);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        } finally {
            db.close();
        }
        return memberCardsList;
    }

    /**
     * Returns id to name for enabled card types, leaving out ids 1 and below.
     */
    public HashMap<Integer, String> GetAllCardTypes() {
        HashMap<Integer, String> cardTypeList = new HashMap<Integer, String>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            db.setLocale(CommonClass.getSloveneLocale());
            String selectQuery = "SELECT " + FIELD_ID + ", " + FIELD_NAME + " FROM " + TABLE_CARD_TYPE +
                    " WHERE (" + FIELD_DISABLED + "=0) AND (" + FIELD_ID + " > 1) " +
                    " ORDER BY " + FIELD_NAME + " COLLATE LOCALIZED ";
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount()>0) {
                if (cursor.moveToFirst()) {
                    do {
                        int card_type_id = Integer.parseInt(cursor.getString(0));
                        String card_type_name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
                        cardTypeList.put(card_type_id, card_type_name);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        } finally {
            db.close();
        }
        return cardTypeList;
    }

    // Adding new member card
    public int AddMemberCard(int ID, String Name, String KeyName, int CardTypeId, int Disabled) {
        // Same rules as AddStore: -1 for an ID of 0 or less or a row not added, otherwise 1; every
        // card added here also gets country_id 204.
        SQLiteDatabase db = this.getWritableDatabase();
        int result = -1;
        try {
            if(ID>0) {
                try {
                    ContentValues values = new ContentValues();
                    values.put(FIELD_ID, ID);
                    values.put(FIELD_COUNTRY_ID, 204);
                    values.put(FIELD_KEY_NAME, KeyName);
                    values.put(FIELD_NAME, Name);
                    values.put(FIELD_CARD_TYPE_ID, CardTypeId);
                    values.put(FIELD_DISABLED, Disabled);
                    // Inserting Row
                    if (db.insert(TABLE_MEMBER_CARDS, null, values) != -1) result = 1;
                } catch (Exception e) {
                    CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
                }
            }
        } finally {
            db.close();
        }
        return result;
    }

    // Update existing member card
    public int UpdateMemberCard(int ID, String Name, String KeyName, int CardTypeId, int Disabled) {
        // Returns rows changed, 0 when no card has this ID, or -1 on an exception.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(FIELD_NAME, Name);
            values.put(FIELD_KEY_NAME, KeyName);
            values.put(FIELD_CARD_TYPE_ID, CardTypeId);
            values.put(FIELD_DISABLED, Disabled);
            // updating row
            return db.update(TABLE_MEMBER_CARDS, values, FIELD_ID + " = ?",
                    new String[]{String.valueOf(ID)});
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        } finally {
            db.close();
        }
        return -1;
    }
 
}
