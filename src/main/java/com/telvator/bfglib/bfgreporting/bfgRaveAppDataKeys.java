package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.RaveException;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.List;

public class bfgRaveAppDataKeys {

    private static final String TAG = bfgRaveAppDataKeys.class.getSimpleName();

    private static bfgRaveAppDataKeys sInstance = new bfgRaveAppDataKeys();
    private RaveAppDataKeyDelegate mRaveAppDataKeyDelegate = new RaveAppDataKeyDelegate();
    private Callback mListenForStateChangeCallback = null;
    private Callback mSelectRaveAppDataKeyCallback = null;
    private Callback mFetchCurrentAppDataKeyCallback = null;
    private String mCurrentAppDataKey;

    private bfgRaveAppDataKeys() {
        // Prevent direct instantiation
    }

    private static boolean isValid(Callback existingCallback, Callback newCallback) {
        if (newCallback == null){
            bfgLog.w(TAG, "Required callback was not defined");
            return false;
        }
        if (existingCallback != null && newCallback != existingCallback) {
            newCallback.onComplete(null, null, null, new UnsupportedOperationException("Prior processing has not completed yet"));
            return false;
        }
        return true;
    }

    /**
     * Register a handler to be notified when the Big Fish Gaming network has changed to a new Rave App
     * Data Key. Any response on the supplied callback will be received repeatedly.
     *
     * The <code>unresolvedRaveAppKeys</code> element of this callback is nullable. If not null it
     * lists the App Data Keys which were not resolved to the current App Data Key.
     *
     * @param callback Notification of Rave App Data Key changes.
     */
    public synchronized static void listenForStateChange(Callback callback) {
        sInstance.mListenForStateChangeCallback = callback;
        bfgRave.setRaveAppDataKeyDelegate(sInstance.mRaveAppDataKeyDelegate);
    }

    /**
     * Modify the desired Rave App Data Key for the fetching of segmented events. Only one
     * request at a time is allowed. Any response on the supplied callback will be received once.
     * If prior processing has not completed when this method is called the callback is
     * immediately invoked with an exception.
     *
     * @param newAppDataKey desired Rave App Data Key for re-segmentation.
     * @param callback Response notification of Rave App Data Key change success or failure.
     */
    public synchronized static void selectRaveAppDataKey(String newAppDataKey, Callback callback) {
        if (!isValid(sInstance.mSelectRaveAppDataKeyCallback, callback)) {return;}
        sInstance.mSelectRaveAppDataKeyCallback = callback;
        sInstance.mCurrentAppDataKey = newAppDataKey;
        bfgRave.selectRaveAppDataKey(newAppDataKey);
    }

    /**
     * Obtain the current Rave App Data Key. Any response on the supplied callback will be
     * received once. If prior processing has not completed when this method is called the
     * callback is immediately invoked with an exception.
     *
     * @param callback Response notification of Rave App Data Key fetch success or failure.
     */
   public synchronized static void fetchCurrentAppDataKey(Callback callback) {
       if (!isValid(sInstance.mFetchCurrentAppDataKeyCallback, callback)) {return;}
       sInstance.mFetchCurrentAppDataKeyCallback = callback;
       bfgRave.fetchCurrentAppDataKey();
    }

    public interface Callback {
        void onComplete(String currentAppDataKey, String previousAppDataKey, List<String> unresolvedRaveAppKeys, Exception e);
    }

    private class RaveAppDataKeyDelegate implements bfgRaveAppDataKeyDelegate {
        @Override
        public void bfgRaveAppDataKeyDidChange(String currentAppDataKey, String previousAppDataKey) {
            if (mListenForStateChangeCallback != null) {
                mListenForStateChangeCallback.onComplete(currentAppDataKey, previousAppDataKey, null, null);
            }
        }

        @Override
        public void bfgRaveAppDataKeyDidReturnUnresolvedKeys(List<String> unresolvedRaveAppKeys, String currentRaveAppDataKey) {
            if (mListenForStateChangeCallback != null) {
                mListenForStateChangeCallback.onComplete(currentRaveAppDataKey, null, unresolvedRaveAppKeys, null);
            }
        }

        @Override
        public void bfgRaveFetchCurrentAppDataKeyDidSucceed(String rave_app_data_key) {
            if (mFetchCurrentAppDataKeyCallback != null) {
                mFetchCurrentAppDataKeyCallback.onComplete(rave_app_data_key, null, null, null);
                mFetchCurrentAppDataKeyCallback = null;
            }
        }

        @Override
        public void bfgRaveFetchCurrentAppDataKeyDidFailWithError(RaveException error) {
            if (mFetchCurrentAppDataKeyCallback != null) {
                mFetchCurrentAppDataKeyCallback.onComplete(null, null, null, error);
                mFetchCurrentAppDataKeyCallback = null;
            }
        }

        @Override
        public void bfgRaveSelectAppDataKeyDidSucceed() {
            if (mSelectRaveAppDataKeyCallback != null) {
                mSelectRaveAppDataKeyCallback.onComplete(mCurrentAppDataKey, null, null, null);
                mSelectRaveAppDataKeyCallback = null;
            }
        }

        @Override
        public void bfgRaveSelectAppDataKeyDidFailWithError(RaveException error) {
            if (mSelectRaveAppDataKeyCallback != null) {
                mSelectRaveAppDataKeyCallback.onComplete(null, null, null, error);
                mSelectRaveAppDataKeyCallback = null;
            }
        }
    }
}
