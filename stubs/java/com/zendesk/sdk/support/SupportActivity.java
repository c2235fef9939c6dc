// Stand-in for the help-desk SDK's (Zendesk) help articles screen: lists the help centre's articles from the help
// desk, by section when the sections are collapsed; an article opens with its text; Back goes up a level.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zendesk.sdk.model.helpcenter.Article;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SupportActivity extends Activity
{
	private static final String EXTRA_CATEGORIES_COLLAPSED = "categories_collapsed";

	private final List<Article> articles = new ArrayList<>();
	private TextView title;
	private ListView list;
	private TextView articleText;
	private ScrollView articleView;
	private String section;
	private boolean showingArticle;

	public static class Builder
	{
		private boolean categoriesCollapsed;

		/** This screen has no contact button: OFF is what it shows. */
		public Builder withContactUsButtonVisibility(ContactUsButtonVisibility visibility)
		{
			return this;
		}

		public Builder withCategoriesCollapsed(boolean collapsed)
		{
			categoriesCollapsed = collapsed;
			return this;
		}

		/** This screen has no conversations menu: false is what it shows. */
		public Builder showConversationsMenuButton(boolean show)
		{
			return this;
		}

		public void show(Context context)
		{
			Intent intent = new Intent(context, SupportActivity.class).putExtra(EXTRA_CATEGORIES_COLLAPSED, categoriesCollapsed);
			if (!(context instanceof Activity))
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		title = new TextView(this);
		title.setTextSize(20);
		title.setPadding(24, 24, 24, 24);
		root.addView(title);
		list = new ListView(this);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		articleView = new ScrollView(this);
		articleText = new TextView(this);
		articleText.setPadding(24, 0, 24, 24);
		articleView.addView(articleText);
		articleView.setVisibility(View.GONE);
		root.addView(articleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
		title.setText("Loading help articles\u2026");
		// Articles come from a single getArticles call and are grouped here only by section,
		// whereas the SDK's own screen also shows the help centre's categories above their
		// sections.
		ZendeskConfig.INSTANCE.provider().helpCenterProvider().getArticles(new ZendeskCallback<List<Article>>()
		{
			@Override
			public void onSuccess(List<Article> result)
			{
				articles.addAll(result);
				showList(getIntent().getBooleanExtra(EXTRA_CATEGORIES_COLLAPSED, false) ? null : "");
			}

			@Override
			public void onError(ErrorResponse error)
			{
				title.setText("Help articles could not be loaded.");
			}
		});
	}

	/** Lists the sections (null), the articles of one section, or every article (""). */
	private void showList(final String shownSection)
	{
		section = shownSection;
		showingArticle = false;
		articleView.setVisibility(View.GONE);
		list.setVisibility(View.VISIBLE);
		final List<String> rows = new ArrayList<>();
		final List<Article> shown = new ArrayList<>();
		if (shownSection == null)
		{
			LinkedHashSet<String> sections = new LinkedHashSet<>();
			for (Article article : articles)
			{
				sections.add(article.getSection());
			}
			rows.addAll(sections);
		}
		else
		{
			for (Article article : articles)
			{
				if (shownSection.isEmpty() || shownSection.equals(article.getSection()))
				{
					shown.add(article);
					rows.add(article.getTitle());
				}
			}
		}
		title.setText(shownSection == null || shownSection.isEmpty() ? "Help articles" : shownSection);
		if (rows.isEmpty())
		{
			title.setText("There are no help articles yet.");
		}
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (shownSection == null)
				{
					showList(rows.get(position));
				}
				else
				{
					showArticle(shown.get(position));
				}
			}
		});
	}

	private void showArticle(Article article)
	{
		showingArticle = true;
		title.setText(article.getTitle());
		articleText.setText(Html.fromHtml(article.getBody()));
		list.setVisibility(View.GONE);
		articleView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed()
	{
		boolean collapsed = getIntent().getBooleanExtra(EXTRA_CATEGORIES_COLLAPSED, false);
		if (showingArticle)
		{
			showList(section);
		}
		else if (collapsed && section != null)
		{
			showList(null);
		}
		else
		{
			super.onBackPressed();
		}
	}
}
