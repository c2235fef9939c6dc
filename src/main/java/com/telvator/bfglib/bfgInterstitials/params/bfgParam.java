/*
 * Base type whose validation always passes; subclasses override conformsToRequirements to add
 * their own checks.
 */
package com.telvator.bfglib.bfgInterstitials.params;

public class bfgParam {
    public boolean conformsToRequirements() {
        return true;
    }
}
