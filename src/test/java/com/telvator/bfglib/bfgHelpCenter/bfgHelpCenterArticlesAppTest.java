/*
 * Drives the help centre's articles path against the stub help desk: one article is posted under a
 * section, support is opened, and the help-articles button leads to a list of sections, then that
 * section's articles, then the article's body. After each tap the topmost activity's window is
 * read again, because a tap may put a new screen on top.
 */
package com.telvator.bfglib.bfgHelpCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.zendesk.sdk.support.SupportActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgHelpCenterArticlesAppTest
{
	@Test
	public void helpArticlesListTheHelpDesksSectionsAndOpenAnArticle() throws Exception
	{
		HelpCenterRun run = new HelpCenterRun();
		run.registerApp("{}");
		run.call("POST", "/api/mobile/help_center/articles.json",
				"{\"article\":{\"title\":\"Saving your game\",\"body\":\"<p>The game saves at each chapter.</p>\",\"section\":\"Getting started\"}}");
		run.showSupport();

		run.click(R.id.btn_help_articles);
		// Waits until the articles screen is on top and has loaded its one section row. Asserting
		// before that would read an empty or stale list.
		run.app.runUntil(() -> run.app.top() instanceof SupportActivity && HelpCenterRun.rows(root(run)).size() == 1);
		assertEquals(List.of("Getting started"), HelpCenterRun.rows(root(run)));
		ListView list = HelpCenterRun.list(root(run));
		// Taps position 0, the only section row.
		list.performItemClick(null, 0, 0);
		assertEquals(List.of("Saving your game"), HelpCenterRun.rows(root(run)));
		HelpCenterRun.list(root(run)).performItemClick(null, 0, 0);
		assertTrue(shows(root(run), "The game saves at each chapter."));
		run.app.stop();
	}

	private static android.view.View root(HelpCenterRun run)
	{
		return run.app.top().getWindow().getDecorView();
	}

	/**
	 * Searches the view tree depth first for a shown TextView whose trimmed text equals the given
	 * text exactly. The loop runs only for a ViewGroup, so a leaf that doesn't match returns
	 * false.
	 */
	private static boolean shows(android.view.View view, String text)
	{
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().trim().equals(text))
		{
			return true;
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
		{
			if (shows(((android.view.ViewGroup) view).getChildAt(i), text))
			{
				return true;
			}
		}
		return false;
	}
}
