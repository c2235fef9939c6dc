/*
 * Declares static entry points whose bodies live in native code loaded elsewhere. Under JNI naming
 * they bind by package, class and method name plus signature, so renaming or moving any of them
 * breaks the link at call time.
 */
package com.telbelor;

class Callback {
    static native void addLotInfo(String key, String value);

    static native void cleanResource();

    static native void fullBack();

    static native void fullHideWait();

    static native String getStringById(String id);

    static native void goToMainMenu();

    static native void onObbDownloadCompleted();

    static native void onObbDownloadProgress(long overallProgress, long overallTotal, long timeRemaining, float currentSpeed);

    static native void onObbDownloadStateChanged(int newState);

    static native void purchaseResult(boolean success);
}
