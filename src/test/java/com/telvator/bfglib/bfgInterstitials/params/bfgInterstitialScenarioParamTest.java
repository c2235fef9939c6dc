/*
 * Checks the scenario rules on their own, without the app: a complete one-overlay scenario
 * conforms, and each altered copy that lacks one part must not.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

/** The checks a fetched scenario must pass before the interstitial screen lays it out (else onError). */
public class bfgInterstitialScenarioParamTest
{
	/**
	 * Written with single quotes for readability; Gson's fromJson parses leniently, which accepts
	 * them.
	 */
	static final String SCENARIO = "{'id':'s1','language':'en','clientProperties':{'gutterPercent':5},"
			+ "'overlays':[{'id':'o1','immutableId':'io1','metadata':'m',"
			+ "'assets':{'HDP':{'backgroundImageURL':'http://assets/p.png'}},"
			+ "'hotspots':[{'transitionId':'t2','frames':{'HDP':{'x1':0.1,'x2':0.9,'y1':0.1,'y2':0.5}}}]}],"
			+ "'transitions':[{'id':'t1','immutableId':'it1','type':'SCENARIO_START','toOverlayId':'o1'},"
			+ "{'id':'t2','immutableId':'it2','type':'OPEN_INTERNAL_URL','triggerURL':{'play':'http://page'}}]}";

	static boolean conforms(String json)
	{
		return new Gson().fromJson(json, bfgInterstitialScenarioParam.class).conformsToRequirements();
	}

	@Test
	public void aScenarioConformsOnlyWithEveryPartTheScreenNeeds()
	{
		assertTrue(conforms(SCENARIO));
		// The regex is anchored at the end, and its greedy match runs from the transitions array
		// to the final "]}", so both transitions become an empty array.
		assertFalse("no transitions", conforms(SCENARIO.replaceFirst("'transitions':\\[.*\\]\\}$", "'transitions':[]}")));
		assertFalse("unknown transition type", conforms(SCENARIO.replace("OPEN_INTERNAL_URL", "OPEN_NOTHING")));
		assertFalse("transition without immutable id", conforms(SCENARIO.replace("'immutableId':'it2',", "")));
		assertFalse("overlay without hotspots", conforms(SCENARIO.replace("'hotspots':[{'transitionId':'t2','frames':{'HDP':{'x1':0.1,'x2':0.9,'y1':0.1,'y2':0.5}}}]", "'hotspots':[]")));
		assertFalse("overlay without image", conforms(SCENARIO.replace("http://assets/p.png", "")));
		// With x1 and x2 both 0.1, the hitbox has zero width.
		assertFalse("empty hitbox", conforms(SCENARIO.replace("'x2':0.9", "'x2':0.1")));
		assertFalse("hotspot without transition", conforms(SCENARIO.replace("'transitionId':'t2',", "")));
		assertFalse("no language", conforms(SCENARIO.replace("'language':'en',", "")));
	}
}
