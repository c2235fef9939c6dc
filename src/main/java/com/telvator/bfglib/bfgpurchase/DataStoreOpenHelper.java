/*
 * SQLite helper for a local purchase table whose layout depends on the store: the constructor
 * picks the Google or Amazon CREATE and DROP statements, and Android's open helper runs the CREATE
 * when the database file is first made. Any version change, up or down, drops that table and
 * recreates it empty, so stored rows do not survive a schema change.
 */
package com.telvator.bfglib.bfgpurchase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataStoreOpenHelper extends SQLiteOpenHelper
{
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String BLOB_TYPE = " BLOB";
    private static final String UNIQUE_KEY = " UNIQUE";
    private static final String COMMA_SEP = ",";
    
    private static final String SQL_CREATE_ENTRIES_GOOGLE = "CREATE TABLE " + "google_purchases" + " (" +
    		"_id" + " INTEGER PRIMARY KEY" + COMMA_SEP +
    		"originalJSON" + BLOB_TYPE + COMMA_SEP +
    		"signature" + BLOB_TYPE + COMMA_SEP +
    		"itemType" + TEXT_TYPE + COMMA_SEP +    		
    		"receipt" + BLOB_TYPE + COMMA_SEP +
    		"price" + TEXT_TYPE + COMMA_SEP +
            "priceMicros" + TEXT_TYPE + COMMA_SEP +
            "currencyCode" + TEXT_TYPE + COMMA_SEP +
    		"txTime" + TEXT_TYPE + COMMA_SEP +
    		"playSessionId" + TEXT_TYPE + " )";
    
    private static final String SQL_DELETE_ENTRIES_GOOGLE =
    	    "DROP TABLE IF EXISTS " + "google_purchases";    
    
    private static final String SQL_CREATE_ENTRIES_AMAZON = "CREATE TABLE " + "amazon_purchases" + " (" +
    		"_id" + " INTEGER PRIMARY KEY" + COMMA_SEP +
    		"itemType" + TEXT_TYPE + COMMA_SEP +
    		"itemString" + BLOB_TYPE + COMMA_SEP +
    		"sku" + TEXT_TYPE + COMMA_SEP +
    		"receiptId" + BLOB_TYPE + COMMA_SEP +
    		"price" + TEXT_TYPE + COMMA_SEP +
    		"txTime" + TEXT_TYPE + COMMA_SEP +
    		"userId" + TEXT_TYPE + COMMA_SEP +
    		"testTransaction" + INTEGER_TYPE + COMMA_SEP +
    		"currency" + TEXT_TYPE + COMMA_SEP +
    		"receipt" + TEXT_TYPE + COMMA_SEP +
    		"playSessionId" + TEXT_TYPE + " )";
    
    private static final String SQL_DELETE_ENTRIES_AMAZON =
    	    "DROP TABLE IF EXISTS " + "amazon_purchases";       
    
    /**
     * Raising this number makes the next open call onUpgrade, which discards every stored purchase
     * in the table.
     */
    public static final int DATABASE_VERSION = 5;
    private String mDbCreate;
    private String mDbDelete;
    
    public DataStoreOpenHelper( Context context, String store_type, String database_filename )
    {
    	super( context, database_filename, null, DATABASE_VERSION );
    	// store_type is matched ignoring case, so "amazon" or "GOOGLE" also match; a value that is
    	// neither leaves both statements null.
    	if ( store_type.equalsIgnoreCase( "Amazon" ) )
    	{
    		mDbCreate = SQL_CREATE_ENTRIES_AMAZON;
    		mDbDelete = SQL_DELETE_ENTRIES_AMAZON;
    	}
    	else if ( store_type.equalsIgnoreCase( "Google" ) )
    	{
    		mDbCreate = SQL_CREATE_ENTRIES_GOOGLE;
    		mDbDelete = SQL_DELETE_ENTRIES_GOOGLE;
    	}
    }
    
	@Override
	public void onCreate( SQLiteDatabase db )
	{
		// Runs only the statement chosen in the constructor, so this helper creates just one
		// store's table in the file.
		db.execSQL( mDbCreate );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{		
		// Upgrade policy is to simply discard the data and start over
        db.execSQL( mDbDelete );
        onCreate( db );
	}
	
    @Override
    public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        // Treated like an upgrade, so opening a file written with a higher version also wipes and
        // recreates the table.
        onUpgrade( db, oldVersion, newVersion );
    }

}
