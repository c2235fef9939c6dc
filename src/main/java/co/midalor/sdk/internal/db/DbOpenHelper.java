package co.midalor.sdk.internal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.midalor.sdk.internal.dao.DaoMaster;

/** Opens the SDK's database, creating its tables; a newer schema drops the cached tables and starts over. */
public class DbOpenHelper extends SQLiteOpenHelper {

	public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory, DaoMaster.SCHEMA_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DaoMaster.createAllTables(db, false);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DaoMaster.dropAllTables(db, true);
		onCreate(db);
	}
}
