/*
 * Packs a name and a payload object into a notification and wraps it in an Android Message from
 * the shared pool, whose obj points back to the notification. NSNotificationCenter queues that
 * Message on its Handler and gets the notification back in handleMessage.
 */
package com.telvator.bfglib;

import android.os.Message;

public class NSNotification {
    public static final String BFG_NOTIFICATION_NAME = "notification_name";
    public static final String BFG_NOTIFICATION_DATA = "notification_data";

    private String mName;
    private Object mObject;
    private Message mMessage;

    // Static Interface for NSNotification
    //
    public static final NSNotification notificationWithName(String aName, Object anObject) {
        NSNotification notification = new NSNotification();

        notification.mName = aName;
        notification.mObject = anObject;
        // One Message is made per notification and kept in mMessage, so every postNotification of
        // this notification sends this same instance.
        Message msg = Message.obtain();
        msg.obj = notification;
        notification.mMessage = msg;
        return notification;
    }

    // public methods
    //
    public String getName() {
        return mName;
    }

    public Object getObject() {
        return mObject;
    }

    public Message getMessage() {
        return mMessage;
    }

    // Only looks at object and name...
    public boolean equalsIgnoreMessage(Object other) {
        if (other instanceof NSNotification) {
            // Two null payloads match on name alone, ignoring case: "Ready"/null equals
            // "READY"/null. Otherwise the names must match, and the other's payload must be
            // non-null and equal this one's, so "Ready"/X against "ready"/null is false.
            if (((NSNotification)other).getObject() == null && this.getObject() == null) {
                return ((NSNotification)other).getName().equalsIgnoreCase(this.getName());
            }

            if (((NSNotification)other).getName().equalsIgnoreCase(this.getName())
                    && ((NSNotification)other).getObject() != null
                    && ((NSNotification)other).getObject().equals(this.getObject())) {
                return true;
            }
        }
        return false;
    }
}
