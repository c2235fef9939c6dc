/*
 * Clears cached user data and access tokens when the signed-in user changes, using the managers
 * held by the shared SDK instance.
 */
package co.midalor.sdk.internal.cache;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.RaveAccessTokenManager;
import co.midalor.sdk.internal.RaveMeManager;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;

public class RaveCachePolicy
{
  public static String TAG = RaveCachePolicy.class.getSimpleName();

  private Context context;

  public RaveCachePolicy(Context pContext)
  {
    this.context = pContext;
  }

  public void onRaveInit()
  {
  }

  public void onLogin()
  {
  }

  /**
   * Clears the whole me-manager cache, the stored access tokens and the app data keys cache.
   */
  public void onLogout()
  {
    RaveMeManager meMgr = MidaLor.getManager().getMeManager();
    meMgr.getCache().clear();
    RaveAccessTokenManager.clearCache(this.context);
    MidaLor.appDataKeysManager.clearCache();
  }

  /**
   * Keeps only the current meta user's cached entries and clears the stored access tokens.
   */
  public void resetForNewUser()
  {
    RaveMeManager meMgr = MidaLor.getManager().getMeManager();
    RaveMetaUser u = ((RaveCoreAuthentication) MidaLor.authenticationManager).getMetaUser();
    meMgr.getCache().clearExcept(u.getRaveId());
    RaveAccessTokenManager.clearCache(this.context);
  }
}
