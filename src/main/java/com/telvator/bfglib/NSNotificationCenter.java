/*
 * Routes named notifications to observer methods through one shared Handler. addObserver looks up,
 * by reflection, a public method on the observer that takes one NSNotification and files it in a
 * per-name observer list. handleNotification calls the methods in the list for the notification's
 * name at once. postNotification queues the notification's Message, so handleMessage does the same
 * later on the handler's Looper thread. initialize must run before defaultCenter or
 * dispatchNotification do anything, and destroy empties every list and drops the instance.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Message;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class NSNotificationCenter extends Handler {
    public static final String BFG_NOTIFICATION_ACTIVITY_RESUME = "bfg_activity_resume";
    public static final String BFG_NOTIFICATION_ACTIVITY_PAUSE = "bfg_activity_pause";
    public static final String BFG_NOTIFICATION_APP_RESUME = "bfg_app_resume";
    public static final String BFG_NOTIFICATION_APP_PAUSE = "bfg_app_pause";
    public static final String BFG_NOTIFICATION_APP_STOP = "bfg_app_stop";

    private static final String TAG = "NSNotificationCenter";

    /**
     * Set only by initialize and cleared by destroy; the no-argument Handler constructor binds the
     * instance to the Looper of the thread that calls initialize.
     */
    private static NSNotificationCenter sDefaultCenter = null;
    /**
     * Keyed by notification name, matched exactly and case-sensitively. A list is created on the
     * first addObserver for a name and stays in the map even after removals empty it.
     */
    private HashMap<String, bfgObserverList> mEventObservers = new HashMap<String, bfgObserverList>();

    private NSNotificationCenter() {
    }

    // Static interface for bfgNotificationCenter
    public static synchronized void initialize() {
        // A second call keeps the existing center and its observers and only logs.
        if (sDefaultCenter == null) {
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
            sDefaultCenter = new NSNotificationCenter();
        } else {
            bfgLog.debug(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\nNSNotificationCenter was initialized elsewhere.");
        }
    }

    public static synchronized void destroy() {
        if (sDefaultCenter != null) {
            sDefaultCenter.clearAllObservers();
            sDefaultCenter = null;
        }
    }

    /**
     * Runs the observers synchronously on the caller's thread; does nothing before initialize or
     * after destroy.
     */
    static public void dispatchNotification(NSNotification notification) {
        if (sDefaultCenter != null) {
            sDefaultCenter.handleNotification(notification);
        }
    }

    static public NSNotificationCenter defaultCenter() {
        return sDefaultCenter;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that do not carry an NSNotification are ignored.
        if (msg.obj instanceof NSNotification) {
            NSNotification notification = (NSNotification)msg.obj;
            handleNotification(notification);
        }
    }

    private void clearAllObservers() {
        if (mEventObservers != null) {
            Set<String> setKeys = mEventObservers.keySet();
            Iterator<String> iterator = setKeys.iterator();
            while (iterator.hasNext()) {
                String strKey = iterator.next();
                bfgObserverList observerList = mEventObservers.get(strKey);
                observerList.removeAllObservers();
            }
            mEventObservers.clear();
        }
    }

    /**
     * A notification with a null name, or with a name nobody observes, is dropped silently.
     */
    public void handleNotification(NSNotification notification) {
        String strName = notification.getName();
        if (strName != null) {
            bfgObserverList observerList = mEventObservers.get(strName);
            if (observerList != null) {
                observerList.notifyObservers(notification);
            }
        }
    }

    // Delay is given in seconds
    public void postNotification(NSNotification notification, long delay) {
        // Converts seconds to the milliseconds sendMessageDelayed expects, so 3 becomes 3000; a
        // delay of 0 still queues the call instead of running observers before returning.
        sendMessageDelayed(notification.getMessage(), 1000*delay);
    }

    public void addObserver(Object notificationObserver, String notificationSelector, String notificationName, Object notificationSender) {
        // get NSNotification method callback
        Class<?>[] classParams = new Class[1];
        classParams[0] = NSNotification.class;

        synchronized (mEventObservers) {
            try {
                // getMethod finds only public methods, inherited ones included, whose single
                // parameter is exactly NSNotification; any other signature throws
                // NoSuchMethodException, which the catch below logs and swallows.
                Method callback = notificationObserver.getClass().getMethod(notificationSelector, classParams);
                if (callback == null) return;

                // Go ahead and pre-create because it will be used if not found
                bfgObserverList observerList = mEventObservers.get(notificationName);
                if (observerList == null) {
                    observerList = new bfgObserverList(notificationName);
                }

                // An observer already listed for this name is left as it is, so a second call with
                // another selector or sender has no effect.
                observerList.addObserver(notificationObserver, callback, notificationSender);
                // Storing the list again is needed for a newly created list and changes nothing
                // for an existing one.
                mEventObservers.put(notificationName, observerList);
            } catch (Exception e) {
                // Woops, I guess there's no default callback there after all
                bfgLog.debug(TAG, "addObserver failed for selector " + notificationSelector + ": " + e);
            }
        }
    }

    public void removeObserver(Object notificationObserver) {
        synchronized (mEventObservers) {
            Set<String> setKeys = mEventObservers.keySet();
            Iterator<String> iterator = setKeys.iterator();
            while (iterator.hasNext()) {
                String strKey = iterator.next();
                bfgObserverList observerList = mEventObservers.get(strKey);
                // A null sender makes each list drop the observer whatever sender it registered
                // with, so this removes it under every name.
                observerList.removeObserver(notificationObserver, null);
            }
        }
    }

    /**
     * Removes the record only if it was registered with this same sender reference, or if sender
     * is null; an unknown name does nothing.
     */
    public void removeObserver(Object notificationObserver, String notificationName, Object notificationSender) {
        bfgObserverList observerList = mEventObservers.get(notificationName);
        if (observerList == null) return;
        observerList.removeObserver(notificationObserver, notificationSender);
    }

    // Inner Classes
    //

    private static class bfgObserverList {
        /**
         * Registrations for one name, kept in insertion order, which is the order notifyObservers
         * calls them in.
         */
        private Vector<bfgObserverRec> mVctListeners = new Vector<bfgObserverRec>();

        public bfgObserverList(String strEventName) { }

        public void addObserver(Object observer, Method selector, Object sender) {
            bfgObserverRec observerRec;

            observerRec = findObserver(observer);
            if (observerRec == null) {
                observerRec = new bfgObserverRec(observer, selector, sender);
                mVctListeners.add(observerRec);
            }
        }

        // Return the number of observers left
        public int removeObserver(Object observer, Object sender) {
            bfgObserverRec observerRec = findObserver(observer);
            if (observerRec != null) {
                if (sender == null || observerRec.mSender == sender) {
                    mVctListeners.remove(observerRec);
                }
            }
            return mVctListeners.size();
        }

        public void removeAllObservers() {
            mVctListeners.clear();
        }

        /**
         * Matches by reference, not equals, so two equal but distinct observer objects get
         * separate records.
         */
        private bfgObserverRec findObserver(Object observer) {
            for (int i=0; i<mVctListeners.size(); i++) {
                bfgObserverRec observerRec = mVctListeners.elementAt(i);
                if (observerRec.mObserver == observer) {
                    return observerRec;
                }
            }
            return null;
        }

        public void notifyObservers(NSNotification notification) {
            // Each record is called whatever its sender, since sender only matters for removal. An
            // exception thrown inside a callback arrives wrapped in InvocationTargetException and
            // its cause is logged, so later observers are still called.
            for (int i=0; i<mVctListeners.size(); i++) {
                bfgObserverRec observerRec = mVctListeners.elementAt(i);
                try {
                    observerRec.mSelector.invoke(observerRec.mObserver, notification);
                } catch (IllegalArgumentException e) {
                    bfgLog.debug(TAG, "notifyObservers failed: " + e);
                } catch (IllegalAccessException e) {
                    bfgLog.debug(TAG, "notifyObservers failed: " + e);
                } catch (InvocationTargetException e) {
                    bfgLog.debug(TAG, "notifyObservers failed: " + e.getCause());
                }
            }
        }

        private class bfgObserverRec {
            public Object  mObserver;
            public Method  mSelector;
            public Object  mSender;

            public bfgObserverRec(Object observer, Method selector, Object sender) {
                mObserver = observer;
                mSelector = selector;
                mSender = sender;
            }
        }
    }
}
