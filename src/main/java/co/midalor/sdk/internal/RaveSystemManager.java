/*
 * Creates and holds the process-wide SDK state: one lazily created instance opens the local
 * database, loads settings, checks manifest permissions, registers the server and API controllers,
 * and builds the managers that share one session mediator. Callers must run init before the
 * mediator-based getters, because those managers are built from whatever mediator exists at that
 * moment. The static initialized flag is set from outside and gates the activity lifecycle hooks.
 * destroy closes the database and drops the instance, so the next getInstance call returns a
 * fresh, uninitialized object.
 */
package co.midalor.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveRootViewSource;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.cache.RaveCachePolicy;
import co.midalor.sdk.internal.config.JsonSettingsLoader;
import co.midalor.sdk.internal.config.ManifestSettingsLoader;
import co.midalor.sdk.internal.dao.DaoMaster;
import co.midalor.sdk.internal.db.DbOpenHelper;
import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.action.v2.CommonApiController;
import co.midalor.sdk.internal.net.action.v2.applications.ApplicationApiController;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;
import co.midalor.sdk.internal.net.action.v2.users.UserApiController;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.controllers.ManagersController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;
import co.midalor.sdk.internal.scheduler.RaveScheduler;
import co.midalor.sdk.ui.RaveSceneClient;
import co.midalor.sdk.ui.RaveSceneViewManager;
import co.midalor.util.logger.RaveLog;

import de.greenrobot.dao.AbstractDao;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

public class RaveSystemManager
{
  private static final String TAG = RaveSystemManager.class.getSimpleName();
  private Activity mCurrentActivity;
  private RaveSessionMediator mMediator;
  private RaveServerGateway serverGateway;
  private RaveMeManager mMeManager;
  private RaveUserManager mUserManager;
  private RaveCommonManager mCommonManager;
  private RaveApplicationManager mApplicationManager;
  private RaveSceneViewManager sceneViewManager;
  private RaveConfigManager mConfigManager;
  private ManagersController mManagerController;
  private RaveDeviceIDManager deviceIdManager;
  private RaveRootViewSource rootViewSource;
  private RaveScheduler scheduler;
  private RaveSceneClient sceneClient;
  private RaveCachePolicy cachePolicy;

  /**
   * Volatile so a reader outside the lock sees the instance or null after destroy clears it.
   */
  private static volatile RaveSystemManager mInstance = null;
  private static final Object mLock = new Object();

  private static final String DB_NAME = "rave-core-db";

  private final static String[] requiredAutoGrantPermissions = { "android.permission.INTERNET",
      "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE" };

  private final static String[] requiredOldAPIPermissions = {
      android.Manifest.permission.READ_CONTACTS,
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

  private static boolean isInitializedInternal = false; // only set to true after SDK init

  private RaveSystemManager()
  {
  }

  /**
   * Returns the single instance, creating it under the lock on first use or after destroy has
   * reset it to null.
   */
  public static RaveSystemManager getInstance()
  {
    synchronized (mLock)
    {
      if (null == mInstance)
      {
        synchronized (mLock)
        {
          mInstance = new RaveSystemManager();
        }
      }
    }
    return mInstance;
  }

  /**
   * Opens or creates the database named by DB_NAME and returns it writable; the helper is not
   * kept, and the database is closed through the DAO session.
   */
  private SQLiteDatabase getSQLiteDatabase(Context pContext)
  {
    DbOpenHelper helper = new DbOpenHelper(pContext, DB_NAME, null);
    return helper.getWritableDatabase();
  }

  /**
   * @param pContext
   *          - the application context
   */
  public void init(Context pContext, InputStream pConfigStream) throws Exception
  {
    // Can be called again: a previous mediator's database is closed first, and the failure of that
    // close is only logged so re-initialization goes on.
    RaveLog.i(TAG, "Rave Social SDK 3.4.3 initializing on " + android.os.Build.MODEL
        + " API " + android.os.Build.VERSION.SDK_INT);

    if (mMediator != null)
    {
      try
      {
        mMediator.getDaoSession().getDatabase().close();
      }
      catch (Throwable t)
      {
        RaveLog.e(TAG, t.getMessage(), t);
      }
    }

    mMediator = new RaveSessionMediator();
    mMediator.setContext(pContext);

    // The DAO session is bound to a newly opened database, so entity caches read through this
    // mediator see the local store.
    mMediator.setDaoSession(new DaoMaster(getSQLiteDatabase(pContext)).newSession());

    // Settings are loaded before the permission check because checkPermissions reads
    // SkipPermissionChecks from them.
    ManifestSettingsLoader reader = new ManifestSettingsLoader(pContext);
    reader.loadSettings();

    JsonSettingsLoader jsonReader = new JsonSettingsLoader(pContext, pConfigStream);
    jsonReader.loadSettings();

    // Make sure permissions required for the application are set on the app manifest
    if (!checkPermissions(pContext))
    {
      throw RaveException.exception(
          "Required permissions not set in Android manifest.  Please check log for more info.");
    }

    // Runs after both loaders have run, so a setting may come from either source.
    RaveSettings.checkRequiredSettings();

    // Make sure we strip any trailing forward slash off the ServerURL setting
    String serverURL = RaveSettings.get(RaveSettings.General.ServerURL);
    // Only one trailing slash is removed, for example "host/api/" becomes "host/api", while
    // "host/api//" becomes "host/api/".
    if (serverURL.endsWith("/"))
    {
      serverURL = serverURL.substring(0, serverURL.length() - 1);
      RaveSettings.set(RaveSettings.General.ServerURL, serverURL);
    }

    // Setup the Managers controller to manage the "manager" classes in the SDK
    this.mManagerController = new ManagersController(pContext.getApplicationContext());
    this.mMediator.setManagersController(this.mManagerController);

    //
    // Setup the GG Server type registry
    // Register the RAVE server
    //
    GGServiceManager gs = this.mManagerController.getServiceManager();
    gs.registerServerByType(ServerType.RAVE, new RaveServer(pContext));

    // Register the API controllers
    controllerRegistry(MeApiController.class);
    controllerRegistry(UserApiController.class);
    controllerRegistry(CommonApiController.class);
    controllerRegistry(ApplicationApiController.class);

    serverGateway = new RaveServerGateway(pContext);

    // Dereference any previous instance variables
    mMeManager = null;
    mUserManager = null;
    mCommonManager = null;
    mApplicationManager = null;
    scheduler = null;

    // The device ID manager lives across re-inits and is only pointed at the new context; init()
    // runs just when it is first created.
    if (deviceIdManager == null)
    {
      deviceIdManager = new RaveDeviceIDManager(pContext);
      deviceIdManager.init();
    }
    else
    {
      deviceIdManager.setContext(pContext);
    }

    if (mConfigManager == null)
    {
      mConfigManager = new RaveConfigManager(pContext, mMediator);
    }

    if (sceneViewManager == null)
    {
      sceneViewManager = new RaveSceneViewManager(pContext);
    }

    if (cachePolicy == null)
    {
      cachePolicy = new RaveCachePolicy(pContext);
    }
    // The cache policy is kept across re-inits, and its init hook runs on every init call.
    cachePolicy.onRaveInit();

    sceneClient = new RaveSceneClient(pContext);
  }

  public Context getApplicationContext()
  {
    return getMediator().getContext();
  }

  /**
   * Deletes every stored row of the given entity type through its DAO; a class with no DAO in the
   * session is ignored.
   */
  public void clearEnityCache(Class<?> pEntityClass)
  {
    AbstractDao<?, ?> dao = mMediator.getDaoSession().getDao(pEntityClass);
    if (dao != null)
    {
      dao.deleteAll();
    }
  }

  public void setCurrentActivity(Activity pActivity)
  {
    mCurrentActivity = pActivity;
  }

  public Activity getCurrentActivity()
  {
    return mCurrentActivity;
  }

  /**
   * Each manager getter builds its manager on first use from the current mediator and returns the
   * same object until init clears it.
   */
  public RaveApplicationManager getApplicationManager()
  {
    if (null == mApplicationManager)
    {
      mApplicationManager = new RaveApplicationManager(mMediator);
    }

    return mApplicationManager;
  }

  public RaveCommonManager getCommonManager()
  {
    if (null == mCommonManager)
    {
      mCommonManager = new RaveCommonManager(mMediator);
    }
    return mCommonManager;
  }

  public RaveMeManager getMeManager()
  {
    if (null == mMeManager)
    {
      mMeManager = new RaveMeManager(mMediator);
    }

    return mMeManager;
  }

  public RaveScheduler getScheduler()
  {
    if (this.scheduler == null)
    {
      this.scheduler = new RaveScheduler();
    }
    return this.scheduler;
  }

  /**
   * Returns null before init has created the managers controller.
   */
  public <T> T getRegisteredController(Class<T> pControllerInterface)
  {
    return (this.mManagerController == null) ? null : this.mManagerController.getController(pControllerInterface);
  }

  public RaveUserManager getUsersManager()
  {
    if (null == mUserManager)
    {
      mUserManager = new RaveUserManager(mMediator);
    }

    return mUserManager;
  }

  /**
   * Adds the controller class to the managers controller's registry, or does nothing if that
   * controller does not exist yet.
   */
  protected void controllerRegistry(Class<? extends AbsApiController<?>> pControllerClass)
      throws IllegalArgumentException, NoSuchMethodException, InstantiationException, IllegalAccessException,
      InvocationTargetException, Exception
  {
    if (mManagerController != null)
    {
      mManagerController.addToRegistry(pControllerClass);
    }
  }

  /**
   * Returns false if any required permission is missing; each missing one is logged, and every
   * check is skipped when SkipPermissionChecks is true.
   */
  private static boolean checkPermissions(Context pContext)
  {
    boolean permissionsGranted = true;

    // Can set to "true" in package RaveSettings if you have a custom
    // permissions solution that can't be detected by the standard SDK
    // checks
    if (!RaveSettings.getAsBoolean(RaveSettings.Android.SkipPermissionChecks))
    {
      String packageName = pContext.getPackageName();
      PackageManager pkgMan = pContext.getPackageManager();

      // These network permissions are required on every API level.
      for (String perm : requiredAutoGrantPermissions)
      {
        if (pkgMan.checkPermission(perm, packageName) != PackageManager.PERMISSION_GRANTED)
        {
          RaveLog.e(TAG, "Required permission: '" + perm + "' not granted. Please add this to AndroidManifest.xml");
          permissionsGranted = false;
        }
      }

      // Old dangerous user-requested permissions are always logged, but only required up to API 22
      for (String perm : requiredOldAPIPermissions)
      {
        if (pkgMan.checkPermission(perm, packageName) != PackageManager.PERMISSION_GRANTED)
        {
          RaveLog.e(TAG, "Required permission: '" + perm + "' not granted. Please add this to AndroidManifest.xml");
          // For example, on API 23 a missing READ_CONTACTS is logged but still lets init pass,
          // while on API 22 it fails init.
          if (android.os.Build.VERSION.SDK_INT <= 22)
          {
            permissionsGranted = false;
          }
        }
      }
    }
    return permissionsGranted;
  }

  public RaveServerGateway getServerGateway()
  {
    return serverGateway;
  }

  public RaveSessionMediator getMediator()
  {
    return this.mMediator;
  }

  public RaveConfigManager getConfigManager()
  {
    return mConfigManager;
  }

  public RaveSceneViewManager getSceneViewManager()
  {
    if (sceneViewManager == null)
    {
      // Falls back to a null context when called before init has created a mediator.
      sceneViewManager = new RaveSceneViewManager(mMediator == null ? null : mMediator.getContext());
    }
    return sceneViewManager;
  }

  public RaveDeviceIDManager getDeviceIdManager()
  {
    if (deviceIdManager == null)
    {
      deviceIdManager = new RaveDeviceIDManager(mMediator.getContext());
    }
    return deviceIdManager;
  }

  public RaveCachePolicy getCachePolicy()
  {
    return cachePolicy;
  }

  /**
   * Does nothing until the initialized flag is set; otherwise records the activity, starts the
   * scene view manager, runs due scheduler tasks and starts the scene client.
   */
  public void onStart(Activity pActivity)
  {
    if (RaveSystemManager.isInitializedInternal())
    {
      MidaLor.getManager().setCurrentActivity(pActivity);

      getSceneViewManager().onStart(pActivity);
      getScheduler().checkTasksAndExecute();

      sceneClient.start();
    }
  }

  public void onStop(Activity pActivity)
  {
    Activity currentActivity = getCurrentActivity();
    // Stops only for the activity recorded as current, or when either activity is null, so
    // stopping an older activity after a newer one has started leaves the scenes running.
    if (RaveSystemManager.isInitializedInternal() && (pActivity == null || currentActivity == null || pActivity == currentActivity))
    {
      sceneClient.stop();
      getSceneViewManager().onStop();
    }
  }

  public void setRootViewSource(RaveRootViewSource pRootViewSource)
  {
    this.rootViewSource = pRootViewSource;
  }

  public RaveRootViewSource getRootViewSource()
  {
    return rootViewSource;
  }

  /**
   * Closes the database and clears the instance and the initialized flag; managers held by this
   * object go with it, and only a later getInstance and init build new ones.
   */
  public void destroy()
  {
    if(this.mMediator != null)
    {
      try
      {
        this.mMediator.getDaoSession().getDatabase().close();
      }
      catch(Throwable t)
      {
        RaveLog.e(TAG, t.getMessage(), t);
      }
    }

    mInstance = null;
    isInitializedInternal = false;
  }

  /**
   * Static and set from outside this class; onStart and onStop check it.
   */
  public static void setIsInitializedInternal(boolean pIsInitializedInternal)
  {
    RaveSystemManager.isInitializedInternal = pIsInitializedInternal;
  }

  public static boolean isInitializedInternal()
  {
    return RaveSystemManager.isInitializedInternal;
  }

}
