/*
 * Holds one deferred deep link result: the link, an error message, a provider id and a launch time
 * in milliseconds, each replaceable through its setter. equals and hashCode both use all four
 * fields, so two holders match only when every field matches, with a null string matching only
 * another null.
 */
package com.telvator.bfglib.deeplinking;

/**
 * A class to store deferred deep link details
 */
public class bfgDeferredDeepLinkHolder {
    private String mDeferredDeepLink;
    private String mErrorMessage;
    private int mProviderId;
    /**
     * Launch time in milliseconds; the tracker subtracts it from the current time to report how
     * long after launch the link was delivered.
     */
    private long mLaunchTimeInMillis;

    public bfgDeferredDeepLinkHolder(String deferredDeepLink, String errorMessage, int providerId,
                                     long launchTimeInMillis) {
        mDeferredDeepLink = deferredDeepLink;
        mErrorMessage = errorMessage;
        mProviderId = providerId;
        mLaunchTimeInMillis = launchTimeInMillis;
    }

    public String getDeferredDeepLink() {
        return mDeferredDeepLink;
    }

    public void setDeferredDeepLink(String deferredDeepLink) {
        mDeferredDeepLink = deferredDeepLink;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public int getProviderId() {
        return mProviderId;
    }

    public void setProviderId(int providerId) {
        this.mProviderId = providerId;
    }

    public long getLaunchTimeInMillis() {
        return mLaunchTimeInMillis;
    }

    public void setLaunchTimeInMillis(long launchTimeInMillis) {
        mLaunchTimeInMillis = launchTimeInMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        bfgDeferredDeepLinkHolder deferredDeepLinkHolder = (bfgDeferredDeepLinkHolder) o;

        if (mProviderId != deferredDeepLinkHolder.mProviderId) return false;
        if (mLaunchTimeInMillis != deferredDeepLinkHolder.mLaunchTimeInMillis) return false;
        // Null-safe string comparison: a null link equals only a null link, otherwise
        // String.equals decides.
        if (mDeferredDeepLink != null ? !mDeferredDeepLink.equals(deferredDeepLinkHolder.mDeferredDeepLink) : deferredDeepLinkHolder.mDeferredDeepLink != null)
            return false;
        return mErrorMessage != null ? mErrorMessage.equals(deferredDeepLinkHolder.mErrorMessage) : deferredDeepLinkHolder.mErrorMessage == null;

    }

    @Override
    public int hashCode() {
        // Null strings contribute 0, matching the null handling in equals.
        int result = mDeferredDeepLink != null ? mDeferredDeepLink.hashCode() : 0;
        result = 31 * result + (mErrorMessage != null ? mErrorMessage.hashCode() : 0);
        result = 31 * result + mProviderId;
        // Folds the 64-bit time into an int by XOR of its high and low halves; for 4294967297
        // (high 1, low 1) this gives 0.
        result = 31 * result + (int) (mLaunchTimeInMillis ^ (mLaunchTimeInMillis >>> 32));
        return result;
    }
}
