/*
 * Forms the root of a scenario read by Gson: its overlays, the transitions between them, client
 * properties, an id and a language. Once validated, it lets callers list background image URLs for
 * download, index transitions and overlays by id, and find the starting transition. Downloaded
 * bitmaps are kept in a cache per instance, keyed by URL.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class bfgInterstitialScenarioParam extends bfgParam {
    @Expose
    @SerializedName("clientProperties")
    public bfgInterstitialClientPropertiesParam clientProperties;

    @Expose
    @SerializedName("overlays")
    public List<bfgInterstitialOverlayParam> overlays;

    @Expose
    @SerializedName("transitions")
    public List<bfgInterstitialTransitionParam> transitions;

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("language")
    public String language;

    private Map<String, Bitmap> mImageCache = new HashMap<>();

    @Override
    public boolean conformsToRequirements() {
        boolean isValid = true;
        // Both lists must be non-empty. clientProperties is not checked, so it may still be null
        // after validation passes.
        if(id==null || id.length()<1 || language==null || language.length()<1 || overlays==null || overlays.size()<1 || transitions==null || transitions.size()<1) {
            isValid = false;
        }
        if(isValid) {
            for(bfgInterstitialTransitionParam transition: transitions) {
                if(!isValid) {
                    break;
                }
                isValid = isValid && transition.conformsToRequirements();
            }
            // Overlays are checked only while every transition has passed; if isValid is already
            // false, the loop exits on its first pass.
            for(bfgInterstitialOverlayParam overlay: overlays) {
                if(!isValid) {
                    break;
                }
                isValid = isValid && overlay.conformsToRequirements();
            }
        }
        return isValid;
    }

    /**
     * Walks the overlays in order and adds the HDL URL, then the HDP URL, of each one. It needs
     * overlays to be non-null, so call it after validation. A URL shared by several overlays is
     * added once per overlay.
     */
    public List<String> allAssets() {
        List<String> assets = new ArrayList<>();
        for(bfgInterstitialOverlayParam overlay : overlays) {
            if(overlay.assets!=null) {
                if(overlay.assets.HDL!=null) {
                    assets.add(overlay.assets.HDL.backgroundImageURL);
                }
                if(overlay.assets.HDP!=null) {
                    assets.add(overlay.assets.HDP.backgroundImageURL);
                }
            }
        }
        return assets;
    }

    /**
     * When two transitions share an id, the later one in the list replaces the earlier one.
     */
    public Map<String, bfgInterstitialTransitionParam> transitionMap() {
        Map<String, bfgInterstitialTransitionParam> newMap = new HashMap<>();
        for(bfgInterstitialTransitionParam transition: transitions) {
            newMap.put(transition.id, transition);
        }
        return newMap;
    }

    /**
     * Keys overlays the same way transitionMap keys transitions, so with duplicate ids the last
     * overlay wins.
     */
    public Map<String, bfgInterstitialOverlayParam> overlayMap() {
        Map<String, bfgInterstitialOverlayParam> newMap = new HashMap<>();
        for(bfgInterstitialOverlayParam overlay: overlays) {
            newMap.put(overlay.id, overlay);
        }
        return newMap;
    }

    /**
     * Returns the first SCENARIO_START transition in list order, or null when there is none.
     */
    public bfgInterstitialTransitionParam startTransition() {
        bfgInterstitialTransitionParam startTransition = null;
        for(bfgInterstitialTransitionParam transition: transitions) {
            // type must be non-null here, which conformsToRequirements guarantees for every
            // transition.
            if(transition.type.equals(bfgInterstitialTransitionParam.TRANSITION_TYPE_SCENARIO_START)) {
                startTransition = transition;
                break;
            }
        }
        return startTransition;
    }

    /**
     * A second image for the same URL replaces the first; getImage returns null for a URL that was
     * never cached.
     */
    public void cacheImage(String url, Bitmap image) {
        mImageCache.put(url,image);
    }

    public Bitmap getImage(String url) {
        return mImageCache.get(url);
    }
}
