/*
 * Describes the SDK's database for greenDAO: it creates or drops every table, registers each DAO
 * class and opens sessions that share the master's database and DAO configurations.
 */
package co.midalor.sdk.internal.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** The SDK's database schema (greenDAO): its tables and sessions on it. */
public class DaoMaster extends AbstractDaoMaster {

	/**
	 * DbOpenHelper opens the database with this version; raising it drops and recreates every
	 * table on devices holding an older one.
	 */
	public static final int SCHEMA_VERSION = 1;

	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
		AppDataKeyDao.createTable(db, ifNotExists);
	}

	public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
		AppDataKeyDao.dropTable(db, ifExists);
	}

	public DaoMaster(SQLiteDatabase db) {
		super(db, SCHEMA_VERSION);
		registerDaoClass(AppDataKeyDao.class);
	}

	@Override
	public DaoSession newSession() {
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	@Override
	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}
}
