package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.RaveException;

import java.util.List;

public interface bfgRaveAppDataKeyDelegate {
    /**
     * This method is invoked when the Big Fish Gaming network has changed to a new Rave App
     * Data Key
     *
     * @param currentAppDataKey current APP Data Key for a segmented audience
     * @param previousAppDataKey previous APP Data Key for a segmented audience
     */
    void bfgRaveAppDataKeyDidChange(String currentAppDataKey, String previousAppDataKey);

    /**
     * This method is called when there are "unresolved keys": App Data Keys which were
     * not resolved to the current App Data Key.
     *
     * @param unresolvedRaveAppKeys list of unresolved keys
     * @param currentRaveAppDataKey current key
     */
    void bfgRaveAppDataKeyDidReturnUnresolvedKeys(
            List<String> unresolvedRaveAppKeys,
            String currentRaveAppDataKey);

    // The following callbacks receive selectRaveAppDataKey responses
    void bfgRaveSelectAppDataKeyDidSucceed();

    void bfgRaveSelectAppDataKeyDidFailWithError(RaveException error);

    // The following callbacks receive fetchCurrentAppDataKey responses
    void bfgRaveFetchCurrentAppDataKeyDidSucceed(String rave_app_data_key);

    void bfgRaveFetchCurrentAppDataKeyDidFailWithError(RaveException error);
}
