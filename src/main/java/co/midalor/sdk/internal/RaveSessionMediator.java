/*
 * Mutable holder for the context, database session and API controllers that the managers share.
 * Each getter returns null until its setter has run, and managers that read through it see a
 * replaced value on their next call.
 */
package co.midalor.sdk.internal;

import android.content.Context;

import co.midalor.sdk.internal.dao.DaoSession;
import co.midalor.sdk.internal.net.controllers.ManagersController;

/** What the SDK's managers share: the application context, the database session and the API controllers. */
public class RaveSessionMediator {

	private Context context;
	private DaoSession daoSession;
	private ManagersController managersController;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public DaoSession getDaoSession() {
		return daoSession;
	}

	public void setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
	}

	public ManagersController getManagersController() {
		return managersController;
	}

	public void setManagersController(ManagersController managersController) {
		this.managersController = managersController;
	}
}
