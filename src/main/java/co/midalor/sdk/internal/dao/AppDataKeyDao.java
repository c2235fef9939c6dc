/*
 * Maps AppDataKey objects to rows of the APP_DATA_KEY table for greenDAO: it creates and drops the
 * table, binds an entity's fields into insert and update statements and reads them back from
 * cursors. Column positions are shared by Properties, the CREATE statement, bindValues and
 * readEntity, so they must change together.
 */
package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** greenDAO's access to the APP_DATA_KEY table. */
public class AppDataKeyDao extends AbstractDao<AppDataKey, Long> {

	public static final String TABLENAME = "APP_DATA_KEY";

	/** The entity's properties, for queries. */
	public static class Properties {
		/**
		 * The first number is the column's position, which is the offset readEntity adds and one
		 * less than the bind index; the id lives in the "_id" column.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property Key = new Property(1, String.class, "key", false, "KEY");
		public final static Property Selected = new Property(2, boolean.class, "selected", false, "SELECTED");
		public final static Property Rejected = new Property(3, boolean.class, "rejected", false, "REJECTED");
		public final static Property Unresolved = new Property(4, boolean.class, "unresolved", false, "UNRESOLVED");
		public final static Property LastSelected = new Property(5, boolean.class, "lastSelected", false, "LAST_SELECTED");
	}

	public AppDataKeyDao(DaoConfig config) {
		super(config);
	}

	public AppDataKeyDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// Flags are INTEGER NOT NULL columns holding 0 or 1; as an INTEGER PRIMARY KEY, _id is
		// SQLite's row id.
		db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'APP_DATA_KEY' ('_id' INTEGER PRIMARY KEY,"
				+ "'KEY' TEXT,'SELECTED' INTEGER NOT NULL,'REJECTED' INTEGER NOT NULL,'UNRESOLVED' INTEGER NOT NULL,"
				+ "'LAST_SELECTED' INTEGER NOT NULL);");
	}

	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'APP_DATA_KEY'");
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, AppDataKey entity) {
		// Clearing first makes a null id or key bind as NULL rather than keep a value from the
		// statement's last use; a NULL _id lets SQLite pick the row id.
		stmt.clearBindings();
		if (entity.getId() != null) {
			stmt.bindLong(1, entity.getId());
		}
		if (entity.getKey() != null) {
			stmt.bindString(2, entity.getKey());
		}
		stmt.bindLong(3, entity.getSelected() ? 1L : 0L);
		stmt.bindLong(4, entity.getRejected() ? 1L : 0L);
		stmt.bindLong(5, entity.getUnresolved() ? 1L : 0L);
		stmt.bindLong(6, entity.getLastSelected() ? 1L : 0L);
	}

	@Override
	protected Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset) ? null : cursor.getLong(offset);
	}

	@Override
	protected AppDataKey readEntity(Cursor cursor, int offset) {
		AppDataKey entity = new AppDataKey();
		readEntity(cursor, entity, offset);
		return entity;
	}

	@Override
	protected void readEntity(Cursor cursor, AppDataKey entity, int offset) {
		// offset is where this entity's six columns begin in the row, so the flags sit at offset+2
		// to offset+5; any non-zero value reads as true.
		entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
		entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setSelected(cursor.getShort(offset + 2) != 0);
		entity.setRejected(cursor.getShort(offset + 3) != 0);
		entity.setUnresolved(cursor.getShort(offset + 4) != 0);
		entity.setLastSelected(cursor.getShort(offset + 5) != 0);
	}

	@Override
	protected Long updateKeyAfterInsert(AppDataKey entity, long rowId) {
		// Stores the new row id in the entity so later updates and deletes find its row.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	protected Long getKey(AppDataKey entity) {
		return entity == null ? null : entity.getId();
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}
}
