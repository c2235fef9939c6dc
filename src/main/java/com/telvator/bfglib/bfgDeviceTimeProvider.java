/*
 * Lazily creates one shared provider, synchronized so that simultaneous first calls share it; each
 * call to getDeviceDate returns a new Date set to the device clock's current time.
 */
package com.telvator.bfglib;

import java.util.Date;

public class bfgDeviceTimeProvider {


        private static bfgDeviceTimeProvider sSharedInstance = null;

        private bfgDeviceTimeProvider() {
        }

        public static synchronized bfgDeviceTimeProvider sharedInstance() {
            if (sSharedInstance == null) {
                sSharedInstance = new bfgDeviceTimeProvider();
            }
            return sSharedInstance;
        }

        public Date getDeviceDate(){
            return new Date();
        }

}
