/*
 * Delivers deferred deep links to a single static listener when activities are resumed, and
 * otherwise keeps each link as a Hashtable record in the persisted "bfg_deferred_deep_link" list
 * while registering the singleton for "bfg_app_resume" notifications. At each resume,
 * notification_on_resume replays the stored records in order, removing each after delivery, and
 * stops early if activities leave the resumed state. It then writes the remainder back and
 * unregisters the singleton once nothing is left. A link that arrives while no listener is set is
 * logged and dropped rather than stored.
 */
package com.telvator.bfglib.deeplinking;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Delivers deferred deep links to the registered listener, caching them until the app is resumed
 */
public class bfgDeferredDeepLinkTracker {

    /**
     * Created on the first getInstance call; cacheDeferredDeepLink and notification_on_resume
     * register and unregister this instance as the observer.
     */
    private static bfgDeferredDeepLinkTracker sDeepLinkTracker;
    /**
     * Static, so a new listener replaces the old one; while it is null, incoming links are
     * dropped.
     */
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
        // Links kept from before a restart are delivered at the next resume.
        if (bfgSettings.getDictionaryArray(bfgSettings.BFG_DEFERRED_DEEP_LINK, null) != null) {
            NSNotificationCenter.defaultCenter().addObserver(
                    getInstance(), "notification_on_resume",
                    "bfg_app_resume", null);
        }
    }

    // bfgSettings keeps a Vector of Hashtables across a restart, so each pending link is kept as one.
    private static Hashtable<String, Object> toRecord(bfgDeferredDeepLinkHolder deepLinkHolder) {
        // Link and error are left out when null rather than stored as null, since a Hashtable
        // rejects null values.
        Hashtable<String, Object> record = new Hashtable<String, Object>();
        if (deepLinkHolder.getDeferredDeepLink() != null) {
            record.put("link", deepLinkHolder.getDeferredDeepLink());
        }
        if (deepLinkHolder.getErrorMessage() != null) {
            record.put("error", deepLinkHolder.getErrorMessage());
        }
        record.put("providerId", deepLinkHolder.getProviderId());
        record.put("launchTime", deepLinkHolder.getLaunchTimeInMillis());
        return record;
    }

    private static bfgDeferredDeepLinkHolder fromRecord(Hashtable<String, Object> record) {
        // Absent link or error keys come back as null; a record without providerId or launchTime
        // throws here, and notification_on_resume catches and logs that.
        return new bfgDeferredDeepLinkHolder((String) record.get("link"), (String) record.get("error"),
                ((Number) record.get("providerId")).intValue(), ((Number) record.get("launchTime")).longValue());
    }

    private void cacheDeferredDeepLink(bfgDeferredDeepLinkHolder deepLinkHolder) {
        try {
            // Starts from an empty Vector when nothing is stored; appending keeps records in
            // arrival order for replay.
            Vector<Hashtable<String, Object>> pendingDeepLinks = bfgSettings.getDictionaryArray("bfg_deferred_deep_link", new Vector<Hashtable<String, Object>>());
            pendingDeepLinks.add(toRecord(deepLinkHolder));
            bfgSettings.set("bfg_deferred_deep_link", pendingDeepLinks);
            bfgSettings.write();
            NSNotificationCenter.defaultCenter().addObserver(
                    sDeepLinkTracker, "notification_on_resume",
                    "bfg_app_resume", null);

        } catch (Exception e){
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
    }

    public void notification_on_resume(NSNotification notification) {
        try {
            Vector<Hashtable<String, Object>> pendingDeepLinks = bfgSettings.getDictionaryArray("bfg_deferred_deep_link", null);
            if (pendingDeepLinks != null && !pendingDeepLinks.isEmpty()) {
                Iterator<Hashtable<String, Object>> deepLinkIterator = pendingDeepLinks.iterator();
                // The resume check runs before each record, so with three stored links and a pause
                // after the first delivery, two remain and are written back.
                while(deepLinkIterator.hasNext() && bfgManager.activitiesStateResumed() ){
                    bfgDeferredDeepLinkHolder deepLinkHolder = fromRecord(deepLinkIterator.next());
                    handleDeferredDeepLinkReceived(deepLinkHolder);
                    // Removed through the iterator, which avoids a
                    // ConcurrentModificationException, and only after delivery so undelivered
                    // links stay stored.
                    deepLinkIterator.remove();
                }
            }
            // Writes the shortened list back so delivered links are not replayed at the next
            // resume.
            bfgSettings.set("bfg_deferred_deep_link", pendingDeepLinks);
            bfgSettings.write();
            // Stays registered while links remain so they get another attempt at the next resume.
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

        // When called from the replay loop, activities were resumed at the loop check, so replayed
        // links normally go straight to the listener.
        if(!bfgManager.activitiesStateResumed()) {
            cacheDeferredDeepLink(deepLinkHolder);
        } else {
            // The last argument is the time elapsed since launch, e.g. launch 1000 and now 4500
            // give 3500 ms.
            sDeepLinkListener.didReceiveDeferredDeepLink(deepLink,
                                                         error,
                                                         deepLinkHolder.getProviderId(),
                                                         Calendar.getInstance().getTimeInMillis()
                                                             - deepLinkHolder.getLaunchTimeInMillis());
        }
    }

}
