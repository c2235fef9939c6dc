package com.telvator.bfglib.deeplinking;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Delivers deferred deep links to the registered listener, caching them until the app is resumed
 */
public class bfgDeferredDeepLinkTracker {

    private static bfgDeferredDeepLinkTracker sDeepLinkTracker;
    private static bfgDeferredDeepLinkListener sDeepLinkListener;

    private static final String TAG = bfgDeferredDeepLinkTracker.class.getSimpleName();

    private bfgDeferredDeepLinkTracker() {
        // prevent instantiation
    }

    public static bfgDeferredDeepLinkTracker getInstance() {
        if (sDeepLinkTracker == null) {
            sDeepLinkTracker = new bfgDeferredDeepLinkTracker();
        }
        return sDeepLinkTracker;
    }

    public void setDeferredDeepLinkListener(bfgDeferredDeepLinkListener deepLinkListener) {
        sDeepLinkListener = deepLinkListener;
    }

    private void cacheDeferredDeepLink(bfgDeferredDeepLinkHolder deepLinkHolder) {
        try {
            List<bfgDeferredDeepLinkHolder> pendingDeepLinks = (ArrayList<bfgDeferredDeepLinkHolder>) bfgSettings.get("bfg_deferred_deep_link");
            if (pendingDeepLinks == null) {
                pendingDeepLinks = new ArrayList<bfgDeferredDeepLinkHolder>();
            }
            pendingDeepLinks.add(deepLinkHolder);
            bfgSettings.set("bfg_deferred_deep_link", pendingDeepLinks);
            NSNotificationCenter.defaultCenter().addObserver(
                    sDeepLinkTracker, "notification_on_resume",
                    "bfg_app_resume", null);

        } catch (Exception e){
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
    }

    public void notification_on_resume(NSNotification notification) {
        try {
            List<bfgDeferredDeepLinkHolder> pendingDeepLinks = (ArrayList<bfgDeferredDeepLinkHolder>) bfgSettings.get("bfg_deferred_deep_link");
            if (pendingDeepLinks != null && !pendingDeepLinks.isEmpty()) {
                Iterator<bfgDeferredDeepLinkHolder> deepLinkIterator = pendingDeepLinks.iterator();
                while(deepLinkIterator.hasNext() && bfgManager.activitiesStateResumed() ){
                    bfgDeferredDeepLinkHolder deepLinkHolder = deepLinkIterator.next();
                    handleDeferredDeepLinkReceived(deepLinkHolder);
                    deepLinkIterator.remove();
                }
            }
            bfgSettings.set("bfg_deferred_deep_link", pendingDeepLinks);
            if (pendingDeepLinks == null || pendingDeepLinks.isEmpty()) {
                NSNotificationCenter.defaultCenter().removeObserver(sDeepLinkTracker);
            }
        } catch (Exception e){
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
    }

    public void handleDeferredDeepLinkReceived(bfgDeferredDeepLinkHolder deepLinkHolder) {
        if(deepLinkHolder == null) {
            bfgLog.debug(TAG, "Null object received for deep link holder");
            return;
        }

        if(sDeepLinkListener == null) {
            bfgLog.e(TAG, "No Deep link listeners registered.");
            return;
        }

        String deepLink = deepLinkHolder.getDeferredDeepLink();
        String error = deepLinkHolder.getErrorMessage();

        if(!bfgManager.activitiesStateResumed()) {
            cacheDeferredDeepLink(deepLinkHolder);
        } else {
            sDeepLinkListener.didReceiveDeferredDeepLink(deepLink,
                                                         error,
                                                         deepLinkHolder.getProviderId(),
                                                         Calendar.getInstance().getTimeInMillis()
                                                             - deepLinkHolder.getLaunchTimeInMillis());
        }
    }

}
