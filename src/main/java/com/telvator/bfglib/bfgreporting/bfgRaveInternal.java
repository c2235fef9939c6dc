/*
 * Extends bfgRave with a lazily created singleton that reads the volatile id from MidaLor, keeps
 * the first id seen before MidaLor is initialized, and tracks whether a modal is showing.
 * Listeners that ask for the current id before one exists are queued. They are called back once
 * onLoginStatusChanged finds an id, after which the queue is emptied.
 */
package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.login.RaveLoginStatusListener;

import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;

public class bfgRaveInternal extends bfgRave {
	private static bfgRaveInternal sInstance = null;
	public static final String DEFAULT_RAVE_ID = "00000000000000000000000000000000";
	public static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";
	
	/**
	 * Set only by raveId, and only while MidaLor is uninitialized and nothing is cached yet;
	 * clearVolatileId resets it.
	 */
	protected String mVolatileRaveId = null;
    private List<RaveIdListener> mRaveIdListeners = new ArrayList<RaveIdListener>();
    private boolean mIsShowingRaveModal = false;

    private static final String TAG = "bfgRaveInternal";

    public interface RaveIdListener {
        void onComplete(String raveId);
    }

	private bfgRaveInternal() {
	}
	
	public static synchronized bfgRaveInternal sharedInstance() {
		if(sInstance == null) {
            sInstance = new bfgRaveInternal();
        }
		
		return sInstance;
	}
	
	public String raveId() {
		String volatileId = null;
		try {
			// A RuntimeException here is logged, and the method then returns null.
			volatileId = MidaLor.getVolatileRaveId();
		} catch (RuntimeException e) {
			bfgLog.e(TAG, "Got a run time exception getting the volatile Rave Id", e);
		}
		
		// Once cached, the value is not overwritten by later ids until clearVolatileId resets it.
		if (!MidaLor.isInitialized() && (mVolatileRaveId == null)) {
			mVolatileRaveId = volatileId;
		}
		
		return volatileId;
	}
	
	public String hmid() {
		String hmid = null;
		if (bfgRave.sharedInstance().isRaveInitialized()) {
			// Stays null unless initialization is done and a current user exists.
			if (MidaLor.getCurrentUser() != null) {
				hmid = MidaLor.getCurrentUser().getThirdPartyId();
			}
		}
		
		return hmid;
	}

	public String getVolatileRaveId() {
		return mVolatileRaveId;
	}

	public void clearVolatileId() {
		mVolatileRaveId = null;
	}

    public boolean showingRaveModal() {
        return mIsShowingRaveModal;
    }

    public void setShowingRaveModal(boolean isShowingRaveModal) {
        mIsShowingRaveModal = isShowingRaveModal;
        // Placements are suppressed exactly while the modal flag is true.
        bfgPlacementsInternal.sharedInstance().setSuppressPlacement(isShowingRaveModal);
    }

    public void waitForRaveId(RaveIdListener listener) {
        if( listener != null ) {
            String raveId = bfgRave.sharedInstance().currentRaveId();
            // With a known id, the listener runs at once on the calling thread; otherwise it waits
            // in the list. A null listener is ignored.
            if (raveId != null) {
                listener.onComplete(raveId);
            } else {
                mRaveIdListeners.add(listener);
            }
        }
    }

    protected void removeWaitingListenersOnComplete() {
        String raveId = bfgRave.sharedInstance().currentRaveId();
        // If there is still no id, listeners stay queued for the next login status change.
        if (raveId != null) {
            for (RaveIdListener listener : mRaveIdListeners) {
                listener.onComplete(raveId);
            }
            mRaveIdListeners.clear();
        }
    }

    @Override
    public void onLoginStatusChanged(RaveLoginStatusListener.RaveLoginStatus raveLoginStatus, RaveException e) {
        // Waiting listeners are drained after the base handling, so each login status change gives
        // queued listeners a chance to receive an id.
        super.onLoginStatusChanged(raveLoginStatus, e);
        removeWaitingListenersOnComplete();
    }
}
