/*
 * Gives one greenDAO session its own AppDataKeyDao, built from the master's configuration with the
 * session's identity scope.
 */
package co.midalor.sdk.internal.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/** A session on the SDK's database: its DAOs share an identity scope. */
public class DaoSession extends AbstractDaoSession {

	private final AppDataKeyDao appDataKeyDao;

	public DaoSession(SQLiteDatabase db, IdentityScopeType type,
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);
		// Cloned so the identity scope set next belongs to this session alone; the map entry
		// exists because DaoMaster registers AppDataKeyDao.
		DaoConfig appDataKeyDaoConfig = daoConfigMap.get(AppDataKeyDao.class).clone();
		appDataKeyDaoConfig.initIdentityScope(type);
		appDataKeyDao = new AppDataKeyDao(appDataKeyDaoConfig, this);
		registerDao(AppDataKey.class, appDataKeyDao);
	}

	public AppDataKeyDao getAppDataKeyDao() {
		return appDataKeyDao;
	}
}
