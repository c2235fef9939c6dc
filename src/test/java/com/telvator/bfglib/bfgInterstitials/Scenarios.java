package com.telvator.bfglib.bfgInterstitials;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** What the interstitial tests give the stand-in's ad service, and the hotspot the screen lays out. */
final class Scenarios
{
	private Scenarios()
	{
	}

	/** A one-overlay portrait scenario: its start transition shows the overlay, whose one hotspot opens the page in the browser. */
	static String scenario(String imageUrl, String page)
	{
		return ("{'id':'s1','language':'en','clientProperties':{'gutterPercent':5},"
				+ "'overlays':[{'id':'o1','immutableId':'io1','assets':{'HDP':{'backgroundImageURL':'" + imageUrl + "'}},"
				+ "'hotspots':[{'transitionId':'t2','frames':{'HDP':{'x1':0.1,'x2':0.9,'y1':0.1,'y2':0.5}}}]}],"
				+ "'transitions':[{'id':'t1','immutableId':'it1','type':'SCENARIO_START','toOverlayId':'o1'},"
				+ "{'id':'t2','immutableId':'it2','type':'OPEN_INTERNAL_URL','triggerURL':{'play':'" + page + "','amazon':'" + page + "'}}]}")
				.replace('\'', '"');
	}

	static byte[] png() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The hotspot buttons the screen laid out (inside an overlay, not the screen-wide dismiss button). */
	static Button hotspot(Activity screen)
	{
		return find((ViewGroup) screen.findViewById(android.R.id.content), 0);
	}

	private static Button find(ViewGroup group, int depth)
	{
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View child = group.getChildAt(i);
			if (child instanceof Button && depth > 1 && child.isShown())
			{
				return (Button) child;
			}
			if (child instanceof ViewGroup)
			{
				Button found = find((ViewGroup) child, depth + 1);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
